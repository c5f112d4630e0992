// Le panneau et la boucle : un tirage par réveil (window.__wmpoWake) tant qu'elle tourne.
(function () {
  var running = false, count = 0;
  var panel = document.createElement('div');
  panel.id = 'wmpo-panel';
  function button(label, action) {
    var b = document.createElement('button');
    b.textContent = label;
    b.onclick = action;
    return panel.appendChild(b);
  }
  var toggle = button('Démarrer', function () { running ? stop() : start(); });
  button('Exporter', WMPO.exportPulls);
  button('Mises à jour', function () { WMPO.bridge('checkForUpdate'); });
  document.body.appendChild(panel);

  function step() {
    if (!running) return;
    var pull = document.querySelector(WMPO.sel.pull);
    if (!pull || pull.disabled) return WMPO.bridge('onLoopStatus', count + ' tirage(s), en attente du prochain tirage');
    pull.click();
    var cards = [].map.call(document.querySelectorAll(WMPO.sel.card), WMPO.cardDetail);
    WMPO.record(cards);
    count++;
    var last = cards[cards.length - 1];
    WMPO.bridge('onLoopStatus', count + ' tirage(s), dernière carte : ' + (last ? last.name : '?'));
  }
  function start() {
    running = true;
    toggle.textContent = 'Arrêter';
    WMPO.bridge('onLoopRunning', true);
    step();
  }
  function stop() {
    running = false;
    toggle.textContent = 'Démarrer';
    WMPO.bridge('onLoopRunning', false);
  }
  window.__wmpoWake = step;
  window.__wmpoStop = stop;
})();
