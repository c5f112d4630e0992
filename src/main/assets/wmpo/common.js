// Partagé par le bundle : les sélecteurs de la page des tirages et les appels à AndroidBridge.
var WMPO = window.WMPO = {
  sel: { pull: 'button.pull-button', card: '.pulled-card', name: '.card-name', rarity: '.card-rarity' },
  bridge: function (method) {
    var bridge = window.AndroidBridge;
    if (bridge && bridge[method]) bridge[method].apply(bridge, [].slice.call(arguments, 1));
  }
};
