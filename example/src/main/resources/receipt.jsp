<%-- The page /receipt forwards to: written through the page's JspWriter. --%>
<html><body><p>Receipt for order <%= request.getAttribute("order") %></p></body></html>
