const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const { JSDOM } = require('jsdom');

const read = (file) => fs.readFileSync(file, 'utf8');
const asset = (name) => read('src/main/assets/wmpo/' + name);

test('the bundle pulls until the page runs out, stops and exports what it recorded', () => {
  const { window } = new JSDOM(read('stubs/pulls.html'),
    { runScripts: 'dangerously', url: 'https://www.wiki-masters.com/pulls' });
  const calls = [];
  const record = (method) => (...args) => calls.push([method, ...args]);
  window.AndroidBridge = { onLoopRunning: record('onLoopRunning'), onLoopStatus: record('onLoopStatus'),
    saveFile: record('saveFile'), checkForUpdate: record('checkForUpdate') };
  const style = window.document.createElement('style');
  style.textContent = asset('content.css');
  window.document.head.appendChild(style);
  window.eval(['common.js', 'card-detail.js', 'offline.js', 'content.js'].map(asset).join('\n;\n'));

  const [toggle, exportButton, updateButton] = window.document.querySelectorAll('#wmpo-panel button');
  toggle.click();
  for (let i = 0; i < 3; i++) window.__wmpoWake();
  window.__wmpoStop();
  window.__wmpoWake();
  exportButton.click();
  updateButton.click();

  const statuses = calls.filter((c) => c[0] === 'onLoopStatus').map((c) => c[1]);
  assert.deepStrictEqual(calls.filter((c) => c[0] === 'onLoopRunning'), [['onLoopRunning', true], ['onLoopRunning', false]]);
  assert.strictEqual(statuses.length, 4);
  assert.match(statuses[2], /^3 tirage\(s\), dernière carte : \S+/);
  assert.strictEqual(statuses[3], '3 tirage(s), en attente du prochain tirage');
  const [, name, json] = calls.find((c) => c[0] === 'saveFile');
  assert.match(name, /^wmpo-tirages-\d{4}-\d\d-\d\d\.json$/);
  const pulls = JSON.parse(json);
  assert.strictEqual(pulls.length, 3);
  assert.ok(statuses[2].endsWith(pulls[2].name) && pulls.every((p) => p.name && p.rarity));
  assert.deepStrictEqual(calls[calls.length - 1], ['checkForUpdate']);
  assert.strictEqual(toggle.textContent, 'Démarrer');
});
