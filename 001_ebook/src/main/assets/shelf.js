// The shelf page: books from notes.getImages(), icons routed by notes.getSrc(name).
// Tap: notes.getSrc(src). Long press (a book, or the recorder icon): notes.deleteFiles(src);
// the recorder's release: notes.stopRecord().
var ICONS = [
	["notepad.png", "笔记本"],
	["resource.png", "资源"],
	["download.png", "下载"],
	["download_manager.jpg", "下载管理"],
	["wifi.jpg", "无线图片"],
	["recorder.png", "录音"]
];
var timer = null, longPressed = false;

function item(img, name, src, longPress) {
	var div = document.createElement("div");
	div.className = "book";
	div.setAttribute("data-name", name);
	var image = document.createElement("img");
	image.src = img;
	var label = document.createElement("p");
	label.appendChild(document.createTextNode(name));
	div.appendChild(image);
	div.appendChild(label);
	div.onclick = function() {
		if (longPressed) {
			longPressed = false;
			return;
		}
		notes.getSrc(src);
	};
	if (longPress) {
		div.ontouchstart = function() {
			longPressed = false;
			timer = setTimeout(function() {
				timer = null;
				longPressed = true;
				notes.deleteFiles(src);
			}, 800);
		};
		div.ontouchend = div.ontouchmove = function(event) {
			if (timer != null) {
				clearTimeout(timer);
				timer = null;
			} else if (longPressed && event.type == "touchend" && src == "recorder.png") {
				// the long press started recording; lifting the finger ends it
				notes.stopRecord();
			}
		};
	}
	return div;
}

function load() {
	var icons = document.getElementById("icons");
	for (var i = 0; i < ICONS.length; i++) {
		icons.appendChild(item(ICONS[i][0], ICONS[i][1], ICONS[i][0], ICONS[i][0] == "recorder.png"));
	}
	var books = document.getElementById("books");
	var list = JSON.parse(notes.getImages().toString());
	for (var j = 0; j < list.length; j++) {
		books.appendChild(item("file://" + list[j].pageurl, list[j].bookname, list[j].pageurl, true));
	}
}

// Marks the books whose names hold the keyword; an empty keyword clears the marks.
function highlight(keyword) {
	var books = document.getElementById("books").childNodes;
	var first = null;
	for (var i = 0; i < books.length; i++) {
		var hit = keyword != "" && books[i].getAttribute("data-name").indexOf(keyword) != -1;
		books[i].className = hit ? "book hit" : "book";
		if (hit && first == null)
			first = books[i];
	}
	if (first != null)
		first.scrollIntoView();
}
