/* Events of the box (keys, network, media) reach the page's key handler as key events. */
function event_notify(type, code, param) {
	var handler = document.onkeydown || document.onkeyup;
	if (handler)
		handler.call(document, { which: code, keyCode: code });
}
