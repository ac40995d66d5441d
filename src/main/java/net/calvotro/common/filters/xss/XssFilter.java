package net.calvotro.common.filters.xss;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HttpString;

import org.jboss.logging.Logger;

public class XssFilter implements HttpHandler {

    private HttpHandler next;
    private static Logger log = Logger.getLogger(XssFilter.class);

    public XssFilter(HttpHandler next) {
        this.next = next;
    }

    @Override
    public void handleRequest(HttpServerExchange httpServerExchange) throws Exception {
        String reqPath = httpServerExchange.getRequestPath();
        // "html" without a dot also matches names like ".xhtml". All other paths go on with no
        // extra headers.
        if (reqPath.endsWith(".js") || reqPath.endsWith("html")) {
            //пытаемся закачать какой то js или html, будем предохранять от XSS-атаки
            log.info("Попытка загрузки js или html. Вставляем фильтры");
            // The browser then loads scripts and other content only from the same origin.
            httpServerExchange.getResponseHeaders()
                    .put(HttpString.tryFromString("Content-Security-Policy"), "default-src 'self'; script-src 'self'")
                    .put(HttpString.tryFromString("X-XSS-Protection"), "1; mode=block");

            // Only html downloads become plain text. js downloads get just the two headers above.
            if (reqPath.contains("download") && reqPath.endsWith("html")) {
                //если качаем с базы файл с хмл, то разрешаем вывести его как просто текст, а не как веб страничку
                httpServerExchange.getResponseHeaders().put(HttpString.tryFromString("Content-Type"), "text/plain");
            }
        }
        //передаём управление дальше по конвейеру
        next.handleRequest(httpServerExchange);
    }
}
