<html>
<head>
<title>Home</title>
<script type="text/javascript">
var focus = 0;
function moveFocus(step) {
	focus = (focus + step + 2) % 2;
	document.getElementById("link" + focus).focus();
}
function grabEvent(event) {
	switch (event.which) {
	case 1: moveFocus(-1); return false;
	case 2: moveFocus(1); return false;
	case 13: location.href = document.getElementById("link" + focus).href; return false;
	}
	return true;
}
document.onkeydown = grabEvent;
</script>
</head>
<body>
<a id="link0" href="/searcher?key=news&amp;page=1">Search</a>
<a id="link1" href="error.jsp">Help</a>
</body>
</html>
