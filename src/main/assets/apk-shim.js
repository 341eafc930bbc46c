/*
 * 适配层：页面加载完后由 MainActivity 注入，把页面接到原生桥 window.DD 上。
 * 图纸库读写 DD.getSaved / DD.saveSaved，存图走 DD.imgStart / imgChunk / imgEnd，
 * 清单走 DD.saveTextFile / DD.copyText，「我的」按钮打开原生面板，云端同步结果经
 * DD_SYNC_RECV / DD_SYNC_FAIL 回到页面。
 */
(function () {
  if (!window.DD || window.DD_SHIM) return;
  window.DD_SHIM = true;

  function answer(r) { DD.toast(r.indexOf('OK:') === 0 ? '已保存：' + r.slice(3) : '保存失败：' + r.slice(4)); }

  try { var s = DD.getSaved(); if (s) S.saved = JSON.parse(s); } catch (e) { S.msg = '图纸库读取失败：' + e; }

  window.persist = function () { DD.saveSaved(JSON.stringify(S.saved)); };

  // 图片最长边不超过 DD.maxSide()，base64 按 4 的整数倍分块交给原生
  window.saveImage = function () {
    if (!S.cur) return;
    var cv = document.createElement('canvas');
    drawPattern(cv, S.cur, Math.max(1, Math.min(20, Math.floor(DD.maxSide() / S.cur.grid))));
    var b64 = cv.toDataURL('image/png').split(',')[1], step = 64 * 1024;
    DD.imgStart('拼豆图纸-' + Date.now() + '.png', 'image/png');
    for (var i = 0; i < b64.length; i += step) DD.imgChunk(b64.slice(i, i + step));
    answer(DD.imgEnd());
  };

  window.saveList = function () {
    if (S.cur) answer(DD.saveTextFile('拼豆清单-' + Date.now() + '.txt', listText(S.cur)));
  };

  window.copyList = function () {
    if (!S.cur) return;
    DD.copyText(listText(S.cur));
    DD.toast('清单已复制');
  };

  window.DD_SYNC_RECV = function (json) {
    S.saved = JSON.parse(json);
    persist();
    tell('同步完成，图纸库共 ' + S.saved.length + ' 张');
  };

  window.DD_SYNC_FAIL = function (msg) { tell('同步失败：' + msg); };

  var my = document.getElementById('my');
  my.hidden = false;
  my.onclick = function () { DD.showPanel(); };

  render();
})();
