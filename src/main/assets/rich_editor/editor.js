// Editor page of html/RichEditor.java. Java calls the RE functions; the page reports the edited
// html and the formatting at the cursor through the bridge object RichEditorBridge.
var RE = {};

RE.editor = document.getElementById('editor');
RE.range = null;

RE.bridge = function () {
	return window.RichEditorBridge;
};

// ---- content

RE.setHtml = function (html) {
	RE.editor.innerHTML = html;
	RE.range = null;
};

RE.getHtml = function () {
	var html = RE.editor.innerHTML;
	// an editor emptied by the user keeps a lone line break
	if (html === '<br>') {
		html = '';
	}
	return html;
};

RE.reportText = function () {
	var bridge = RE.bridge();
	if (bridge) {
		bridge.onTextChange(RE.getHtml());
	}
};

// Formats at the cursor, separated by ";": the names of RichEditor.DecorationType, JUSTIFYLEFT,
// FS=<size 1..7> and FC=RGB(r, g, b).
RE.reportDecoration = function () {
	var bridge = RE.bridge();
	if (!bridge) {
		return;
	}
	var states = [['bold', 'BOLD'], ['italic', 'ITALIC'], ['underline', 'UNDERLINE'],
		['strikeThrough', 'STRIKETHROUGH'], ['insertOrderedList', 'ORDEREDLIST'],
		['insertUnorderedList', 'UN_ORDERED_LIST'], ['justifyLeft', 'JUSTIFYLEFT'],
		['justifyCenter', 'JUSTIFYCENTER'], ['justifyRight', 'JUSTIFYRIGHT']];
	var items = [];
	for (var i = 0; i < states.length; i++) {
		if (document.queryCommandState(states[i][0])) {
			items.push(states[i][1]);
		}
	}
	var size = document.queryCommandValue('fontSize');
	if (size) {
		items.push('FS=' + size);
	}
	var color = document.queryCommandValue('foreColor');
	if (color) {
		items.push('FC=' + color.toUpperCase());
	}
	bridge.onDecorationChange(items.join(';'));
};

// ---- selection: kept while the editor has no focus, so commands act where the cursor was

RE.inEditor = function (range) {
	return RE.editor.contains(range.commonAncestorContainer);
};

RE.saveRange = function () {
	var selection = window.getSelection();
	if (selection.rangeCount > 0 && RE.inEditor(selection.getRangeAt(0))) {
		RE.range = selection.getRangeAt(0).cloneRange();
	}
};

RE.restoreRange = function () {
	RE.editor.focus();
	var selection = window.getSelection();
	var range = RE.range;
	if (range === null || !RE.inEditor(range)) {
		if (selection.rangeCount > 0 && RE.inEditor(selection.getRangeAt(0))) {
			return;
		}
		// no cursor yet: at the end of the text
		range = document.createRange();
		range.selectNodeContents(RE.editor);
		range.collapse(false);
	}
	selection.removeAllRanges();
	selection.addRange(range);
};

RE.focus = function () {
	RE.restoreRange();
};

// ---- formatting

RE.exec = function (command, value) {
	RE.restoreRange();
	document.execCommand(command, false, value);
	RE.saveRange();
	RE.reportText();
	RE.reportDecoration();
};

RE.escapeAttribute = function (text) {
	return String(text).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
};

RE.insertImage = function (url, alt) {
	RE.exec('insertHTML', '<img src="' + RE.escapeAttribute(url) + '" alt="' + RE.escapeAttribute(alt) + '">');
};

// ---- appearance

RE.setHeight = function (px) {
	RE.editor.style.minHeight = px + 'px';
};

RE.setFontSize = function (px) {
	document.body.style.fontSize = px + 'px';
};

RE.setFontColor = function (color) {
	document.body.style.color = color;
};

RE.setPadding = function (left, top, right, bottom) {
	RE.editor.style.padding = top + 'px ' + right + 'px ' + bottom + 'px ' + left + 'px';
};

RE.setPlaceholder = function (text) {
	RE.editor.setAttribute('placeholder', text);
};

RE.setInputEnabled = function (enabled) {
	RE.editor.contentEditable = enabled ? 'true' : 'false';
};

// ---- events

RE.editor.addEventListener('input', function () {
	RE.saveRange();
	RE.reportText();
});

document.addEventListener('selectionchange', function () {
	var selection = window.getSelection();
	if (selection.rangeCount > 0 && RE.inEditor(selection.getRangeAt(0))) {
		RE.saveRange();
		RE.reportDecoration();
	}
});
