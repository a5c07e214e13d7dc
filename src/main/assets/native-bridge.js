// The page's side of the app's native bridge. MainActivity injects this script into the top frame
// of https://messenger.example only, where the app's message channel XunqNative exists. It gives the
// page window.XunqApp: share(data), save(file, name) and print(), each a Promise that resolves when
// the app answers ok and rejects with an Error whose message is the app's error code.
(function () {
  'use strict';
  var channel = window.XunqNative;
  if (!channel || typeof channel.postMessage !== 'function') {
    return;
  }
  var waiting = {};
  var counter = 0;

  channel.addEventListener('message', function (event) {
    var reply;
    try {
      reply = JSON.parse(event.data);
    } catch (error) {
      return;
    }
    // Each reply settles only the request with its id; any other reply is ignored.
    if (!reply || typeof reply.id !== 'string' || !Object.prototype.hasOwnProperty.call(waiting, reply.id)) {
      return;
    }
    var request = waiting[reply.id];
    delete waiting[reply.id];
    if (reply.ok === true) {
      request.resolve();
    } else {
      request.reject(new Error(String(reply.error)));
    }
  });

  function send(message) {
    return new Promise(function (resolve, reject) {
      counter += 1;
      message.id = 'xunq-' + Date.now().toString(36) + '-' + counter;
      waiting[message.id] = { resolve: resolve, reject: reject };
      try {
        channel.postMessage(JSON.stringify(message));
      } catch (error) {
        delete waiting[message.id];
        reject(error);
      }
    });
  }

  // The bytes of a File or Blob as Base64 without line breaks.
  function base64(blob) {
    return blob.arrayBuffer().then(function (buffer) {
      var bytes = new Uint8Array(buffer);
      var text = '';
      for (var i = 0; i < bytes.length; i += 32768) {
        text += String.fromCharCode.apply(null, bytes.subarray(i, i + 32768));
      }
      return btoa(text);
    });
  }

  // Absent fields stay absent; the app reads them as empty.
  function copy(target, source, keys) {
    keys.forEach(function (key) {
      if (source[key] !== undefined) {
        target[key] = source[key];
      }
    });
    return target;
  }

  function fileEntry(file, name) {
    return base64(file).then(function (data) {
      return copy({ mime: file.type, data: data }, { name: name === undefined ? file.name : name }, ['name']);
    });
  }

  window.XunqApp = {
    share: function (data) {
      data = data || {};
      var message = copy({ type: 'share' }, data, ['title', 'text', 'url']);
      var files = data.files ? Array.prototype.slice.call(data.files) : [];
      if (files.length === 0) {
        return send(message);
      }
      return Promise.all(files.map(function (file) {
        return fileEntry(file);
      })).then(function (entries) {
        message.files = entries;
        return send(message);
      });
    },
    save: function (file, name) {
      return fileEntry(file, name).then(function (entry) {
        return send(copy({ type: 'save', mime: entry.mime, data: entry.data }, entry, ['name']));
      });
    },
    print: function () {
      return send({ type: 'print' });
    }
  };
})();
