<html><head><title>Error</title></head><body><p>The page is not available.</p></body></html>
