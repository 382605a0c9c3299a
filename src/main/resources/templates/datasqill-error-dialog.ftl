[#-- Content of the error dialog for a DatasqillException (DialogDefault.errorDialog). Every value may be missing. --]
<html>
<head>
<meta charset="UTF-8">
<style>
body { font-family: sans-serif; font-size: 13px; margin: 6px; }
table { border-collapse: collapse; }
td { padding: 2px 8px 2px 0; vertical-align: top; }
td.key { color: #666666; white-space: nowrap; }
.error { color: #b00020; }
</style>
</head>
<body>
<table>
[#if userActivity??]<tr><td class="key">Activity</td><td>${userActivity?html}[#if userActivityTarget??] (${userActivityTarget?html})[/#if]</td></tr>[/#if]
[#if errorMessage??]<tr><td class="key">Error</td><td class="error">${errorMessage?html}</td></tr>[/#if]
[#if errorSourceLayer??]<tr><td class="key">Layer</td><td>${errorSourceLayer?html}</td></tr>[/#if]
[#if errorSourceLogical??]<tr><td class="key">Source</td><td>${errorSourceLogical?html}</td></tr>[/#if]
[#if errorSourcePhysical??]<tr><td class="key">Location</td><td>${errorSourcePhysical?html}</td></tr>[/#if]
[#if errorCausingObject??]<tr><td class="key">Object</td><td>${errorCausingObject?html}</td></tr>[/#if]
[#if exceptionMessage??]<tr><td class="key">Exception</td><td class="error">${exceptionMessage?html}</td></tr>[/#if]
</table>
</body>
</html>
