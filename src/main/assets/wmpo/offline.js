// Tirages enregistrés par la boucle, gardés dans localStorage, et leur export JSON.
(function () {
  var KEY = 'wmpo.pulls';
  WMPO.pulls = function () {
    try { return JSON.parse(localStorage.getItem(KEY)) || []; } catch (e) { return []; }
  };
  WMPO.record = function (cards) {
    localStorage.setItem(KEY, JSON.stringify(WMPO.pulls().concat(cards)));
  };
  WMPO.exportPulls = function () {
    var name = 'wmpo-tirages-' + new Date().toISOString().slice(0, 10) + '.json';
    WMPO.bridge('saveFile', name, JSON.stringify(WMPO.pulls(), null, 2));
  };
})();
