[#-- A statement of a deployment object (DeploymentStatementTableView). Model: statementHtml (escaped HTML with highlight spans). --]
<html>
<head>
<meta charset="UTF-8">
<style>
body { margin: 0; font-family: monospace; font-size: 12px; }
pre { margin: 2px; white-space: pre-wrap; }
.highlight { background-color: yellow; font-weight: bold; }
</style>
</head>
<body><pre>${statementHtml!""}</pre></body>
</html>
