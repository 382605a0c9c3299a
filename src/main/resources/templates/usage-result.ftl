[#-- Results of the usage search (UsageResultDialog). Model: data = List<UsageGroup>, responseMessage, lastSearchQuery.
     Each hit of the search text is a span with id "match-<n>" (n counted like UsageGroup.getMatchCount); links of class
     "nav-link" carry data-loc, data-key1..3 and data-type for UsageResultDialog.onLinkClicked. --]
[#assign matchNo = 0]
[#macro highlight text]
[#local pos = 0]
[#if lastSearchQuery?? && !lastSearchQuery.isEmpty()]
[#local length = lastSearchQuery.length()]
[#local index = lastSearchQuery.indexOf(text, 0)]
[#list 0..text?length as step]
[#if index < 0][#break][/#if]
${text[pos..<index]?html}<span id="match-${matchNo?c}" class="match">${text[index..<(index + length)]?html}</span>[#t]
[#assign matchNo = matchNo + 1]
[#local pos = index + length]
[#local index = lastSearchQuery.indexOf(text, pos)]
[/#list]
[/#if]
${text[pos..]?html}[#t]
[/#macro]
<html>
<head>
<meta charset="UTF-8">
<style>
body { font-family: sans-serif; font-size: 13px; margin: 8px; }
.message { color: #666666; margin-bottom: 8px; }
.group { margin-bottom: 10px; }
.location { color: #666666; }
.hit { margin-left: 2em; font-family: monospace; white-space: pre-wrap; }
.field { color: #0366d6; }
.match { background-color: #fff59d; }
.current-match { background-color: #ff9800; }
</style>
</head>
<body>
[#if responseMessage?has_content]
<div class="message">${responseMessage?html}</div>
[/#if]
[#if data?has_content]
[#list data as group]
<div class="group">
<a class="nav-link" href="#" data-loc="${(group.location!"")?html}" data-key1="${(group.key1?c)!""}" data-key2="${(group.key2!"")?html}" data-key3="${(group.key3?c)!""}" data-type="${(group.location!"")?html}">${(group.name!"")?html}</a>
<span class="location">${(group.locationName!"")?html}</span>
[#list group.matches![] as hit]
<div class="hit"><span class="field">${(hit.fieldName()!hit.field()!"")?html}:</span> [@highlight hit.text()!""/]</div>
[/#list]
</div>
[/#list]
[#elseif !responseMessage?has_content]
<div class="message">No usages found.</div>
[/#if]
</body>
</html>
