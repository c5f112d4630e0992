// Nom et rareté d'une carte tirée, lus dans son élément sur la page.
WMPO.cardDetail = function (card) {
  function text(selector) {
    var el = card.querySelector(selector);
    return el ? el.textContent.trim() : '';
  }
  return { name: text(WMPO.sel.name), rarity: text(WMPO.sel.rarity) };
};
