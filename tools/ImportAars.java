/*
 * Walks the .aar files directly in the first argument's folder. Each one gives the .class files of
 * its jars to the second folder and, when it holds both AndroidManifest.xml and R.txt, an R.java
 * under the third. The static maps outlive each AAR, so a type/name pair met again reuses its id.
 * Numbering follows first-seen order, which rests on the folder listing.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: makes the AARs that Maven copied usable without the Android Gradle plugin. Each
 * AAR's classes.jar (and libs/*.jar) is unpacked into the class output folder, and its R.txt
 * becomes the library's R class (non-final fields, as in a library build) under the generated
 * sources folder. An AAR's R.txt holds 0 for its ids, so each resource name gets its own
 * application id, the same in every library (0x7f, a type from 0x20 on, an entry), as linking would
 * give it; such ids serve as view tags, the resources themselves are not packaged.
 * Usage: java ImportAars.java AAR_DIR CLASSES_DIR R_SOURCES_DIR
 */
public final class ImportAars {
    /**
     * Type byte per resource type, handed out in first-seen order.
     */
    private static final Map<String, Integer> TYPE_IDS = new HashMap<>();
    /**
     * How many entries each type has handed out so far; the next entry number is this count.
     */
    private static final Map<String, Integer> ENTRIES = new HashMap<>();
    /**
     * Full id per "type/name" key.
     */
    private static final Map<String, Integer> IDS = new HashMap<>();

    /**
     * The manifest is read as UTF-8 text, and the first package attribute found names the R
     * class's package.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches an R.txt line such as "int id button 0x0" or "int[] styleable Foo { 0x0 }": group 1
     * is "[]" for arrays, then come the type, the name and the rest as the value.
     */
    private static final Pattern SYMBOL = Pattern.compile("int(\\[\\])? (\\w+) (\\w+) (.+)");

    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        Path sources = Paths.get(args[2]);
        try (Stream<Path> aars = Files.list(Paths.get(args[0]))) {
            // The cast lets for-each walk the stream; files not ending in .aar are skipped.
            for (Path aar : (Iterable<Path>) aars.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        String name = entry.getName();
                        if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                            unpack(zip.getInputStream(entry), classes);
                        }
                    }
                    ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                    ZipEntry symbols = zip.getEntry("R.txt");
                    if (manifest != null && symbols != null) {
                        Matcher matcher = PACKAGE.matcher(read(zip.getInputStream(manifest)));
                        if (matcher.find()) {
                            writeR(matcher.group(1), read(zip.getInputStream(symbols)), sources);
                        }
                    }
                }
            }
        }
    }

    private static void unpack(InputStream jar, Path target) throws IOException {
        try (ZipInputStream input = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                // Only class files are written; directories and resources inside the jar are
                // dropped.
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                    continue;
                }
                // Entry names that normalize outside the target folder, such as ones with "..",
                // are skipped.
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // A class already written by an earlier jar is overwritten.
                Files.write(out, input.readAllBytes());
            }
        }
    }

    private static void writeR(String pkg, String symbols, Path sources) throws IOException {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : symbols.split("\n")) {
            Matcher symbol = SYMBOL.matcher(line.trim());
            if (symbol.matches()) {
                // Plain ints of types other than styleable get a fresh id: the first "int id
                // button 0x0" met gives type 0x20 and entry 0, so "button = 0x7f200000". Arrays
                // and styleable indices keep the R.txt value.
                types.computeIfAbsent(symbol.group(2), type -> new StringBuilder())
                        .append("        public static int").append(symbol.group(1) == null ? "" : "[]")
                        .append(' ').append(symbol.group(3)).append(" = ")
                        .append(symbol.group(1) == null && !"styleable".equals(symbol.group(2))
                                ? String.format("0x%08x", id(symbol.group(2), symbol.group(3)))
                                : symbol.group(4))
                        .append(";\n");
            }
        }
        // An R.txt with no matching line writes no R.java.
        if (types.isEmpty()) {
            return;
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("    public static final class ").append(type)
                .append(" {\n").append(fields).append("    }\n"));
        java.append("}\n");
        Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.write(file, java.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int id(String type, String name) {
        String key = type + "/" + name;
        if (!IDS.containsKey(key)) {
            // The size is read before the insert, so the first type gets 0x20 and the second 0x21.
            int typeId = TYPE_IDS.computeIfAbsent(type, unused -> 0x20 + TYPE_IDS.size());
            // merge returns the new count, so the first name of a type gets entry 0.
            int entry = ENTRIES.merge(type, 1, Integer::sum) - 1;
            IDS.put(key, 0x7f000000 | typeId << 16 | entry);
        }
        return IDS.get(key);
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            input.transferTo(output);
            return output.toString(StandardCharsets.UTF_8);
        }
    }
}
