// Loads src/main/assets/native-bridge.js as MainActivity wraps it, with a stand-in XunqNative channel.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/native-bridge.js'), 'utf8');

function load() {
  const posted = [];
  const listeners = [];
  const channel = {
    postMessage: (text) => posted.push(JSON.parse(text)),
    addEventListener: (type, listener) => type === 'message' && listeners.push(listener),
  };
  const window = { XunqNative: channel };
  window.top = window;
  vm.runInNewContext("if(window.top===window&&location.origin==='https://messenger.example'){\n"
      + script + '\n}', { window, location: { origin: 'https://messenger.example' }, btoa, Promise });
  const reply = (message) => listeners.forEach((listener) => listener({ data: JSON.stringify(message) }));
  return { app: window.XunqApp, posted, reply };
}

test('share posts the file as Base64 and settles from the matching reply', async () => {
  const { app, posted, reply } = load();
  const file = new Blob([Uint8Array.from([0x89, 0x50, 0x4e, 0x47, 0xff])], { type: 'image/png' });
  file.name = 'a.png';
  const shared = app.share({ text: 'hi', files: [file] });
  await new Promise((resolve) => setImmediate(resolve));
  assert.strictEqual(posted.length, 1);
  const message = posted[0];
  assert.deepStrictEqual(Object.keys(message).sort(), ['files', 'id', 'text', 'type']);
  assert.strictEqual(message.type, 'share');
  assert.deepStrictEqual(message.files, [{ name: 'a.png', mime: 'image/png', data: 'iVBOR/8=' }]);
  assert.ok(message.id.length > 0 && message.id.length <= 128);
  let settled = false;
  shared.then(() => { settled = true; });
  reply({ id: 'other', ok: true });
  await new Promise((resolve) => setImmediate(resolve));
  assert.strictEqual(settled, false);
  reply({ id: message.id, ok: true });
  await shared;

  const printed = app.print();
  assert.deepStrictEqual(Object.keys(posted[1]).sort(), ['id', 'type']);
  assert.notStrictEqual(posted[1].id, message.id);
  reply({ id: posted[1].id, ok: false, error: 'unsupported' });
  await assert.rejects(printed, { message: 'unsupported' });
});

test('defines nothing without the XunqNative channel', () => {
  const window = {};
  window.top = window;
  vm.runInNewContext(script, { window });
  assert.strictEqual(window.XunqApp, undefined);
});
