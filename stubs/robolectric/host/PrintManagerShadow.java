/*
 * Records print jobs in the static JOBS list instead of printing: print() builds a queued job, and
 * cancelling finds it there and marks it cancelled.
 */
package robolectric.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the system print service behind PrintManager (listed in robolectric.properties):
 * print() queues a job and records it, cancelPrintJob() marks it cancelled. Nothing is printed.
 */
@Implements(PrintManager.class)
public class PrintManagerShadow {
    /** Every job queued in this process, oldest first. */
    public static final List<PrintJob> JOBS = new ArrayList<>();

    @RealObject
    private PrintManager manager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
            PrintAttributes attributes) {
        // A null adapter gives null here, whereas PrintManager throws IllegalArgumentException.
        if (documentAdapter == null) {
            return null;
        }
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_QUEUED);
        PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info),
                ClassParameter.from(PrintManager.class, manager));
        JOBS.add(job);
        return job;
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        for (PrintJob job : JOBS) {
            if (job.getId().equals(printJobId)) {
                return ReflectionHelpers.getField(job, "mCachedInfo");
            }
        }
        return null;
    }

    @Implementation
    protected void cancelPrintJob(PrintJobId printJobId) {
        PrintJobInfo info = getPrintJobInfo(printJobId);
        if (info != null) {
            info.setState(PrintJobInfo.STATE_CANCELED);
        }
    }
}
