[#-- Cyclic dependencies found by RUN_ELEMENTS (RunElementService). Model: cycles = List<BatchValidationResult>.
     Links with class "action-link" and data-action "openBatch/<id>" or "openAction/<id>" are handled by WebViewDialog. --]
<html>
<head>
<meta charset="UTF-8">
<style>
body { font-family: sans-serif; font-size: 13px; margin: 8px; }
h3 { margin: 10px 0 4px 0; }
li { margin: 2px 0; }
.sheet { color: #666666; }
.none { color: #3a7a3a; }
</style>
</head>
<body>
[#if cycles?has_content]
[#list cycles as result]
<h3>Batch [#if result.batchId??]<a class="action-link" href="#" data-action="openBatch/${result.batchId?c}">${(result.batchName!"")?html}</a>[#else]${(result.batchName!"")?html}[/#if]</h3>
[#if result.estimatedDuration??]
<p>Estimated duration: ${result.estimatedDuration}</p>
[/#if]
[#if result.cyclicActionElements?has_content]
<p>Cyclic dependencies:</p>
<ol>
[#list result.cyclicActionElements as cycle]
<li>[#list cycle as element][#if element.actionId??]<a class="action-link" href="#" data-action="openAction/${element.actionId?c}">${(element.actionName!"")?html}</a>[#elseif element.batchId??]<a class="action-link" href="#" data-action="openBatch/${element.batchId?c}">${(element.batchName!"")?html}</a>[#else]${(element.actionName!"")?html}[/#if][#if element.sheetName??] <span class="sheet">(${element.sheetName?html})</span>[/#if][#sep] &rarr; [/#sep][/#list]</li>
[/#list]
</ol>
[#else]
<p class="none">No cyclic dependencies.</p>
[/#if]
[/#list]
[#else]
<p class="none">No cyclic dependencies.</p>
[/#if]
</body>
</html>
