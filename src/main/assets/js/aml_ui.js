/* The pages' moveFocus and change_focus are renamed old_moveFocus and old_change_focus. */
function moveFocus() {
	return old_moveFocus.apply(this, arguments);
}

function change_focus() {
	return old_change_focus.apply(this, arguments);
}
