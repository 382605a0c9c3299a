[#-- One line of the deployment event log (DeploymentEventsTab); page head and styles come from DeploymentEventsTab.HTML_HEAD.
     message, highlightedElementName and stacktraceHtml are already HTML. A line carries data-action "goto/<type>/<id>/<name>",
     links of class "name" are handled by DeploymentEventsTab.onLinkClicked. --]
[#assign event = deploymentEvent]
[#assign elementName = event.elementName!""]
[#assign gotoAction = "goto/" + (event.elementType!"") + "/" + ((event.elementId?c)!"") + "/" + elementName]
[#assign category = (event.eventCategory?string)!""]
<div class="line[#if event.failed] fail[/#if]"[#if event.elementId??] data-action="${gotoAction?html}"[/#if] data-tooltip="${elementName?html}">
[#if showTime && event.eventTime??]<span class="time">${event.eventTime?string?replace("T", " ")}</span> [/#if]
[#if showElementLink && event.elementId??]<a class="name" href="#" data-action="${gotoAction?html}">${highlightedElementName!""}</a> [#elseif highlightedElementName?has_content]<span class="name">${highlightedElementName}</span> [/#if]
<span class="[#if isStart || isEnd]startEndMsg[#elseif category == "LOG"]logMsg[#else]msg[/#if]">${message!""}</span>
[#if showStacktrace && stacktraceHtml?has_content]<br/>${stacktraceHtml}[/#if]
</div>
