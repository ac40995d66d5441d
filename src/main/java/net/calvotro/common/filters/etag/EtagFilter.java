package net.calvotro.common.filters.etag;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.ResponseCodeHandler;
import io.undertow.util.HeaderMap;
import io.undertow.util.HeaderValues;
import io.undertow.util.HttpString;
import io.undertow.util.StatusCodes;

import java.io.File;
import java.text.SimpleDateFormat;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Проверка на изменение файла ресурса или файла, расчет ключа и сравнение его с ключом с клиента. Если одинаковые, то
 * ответить код 304, иначе передать управление в конвейере обработчиков далее
 */
public class EtagFilter implements HttpHandler {

    private HttpHandler next;
    private SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

    public EtagFilter(HttpHandler next) {
        this.next = next;
    }

    private String calcHashFiles(String requestPath) {
        //Высчитываем контрольную сумму на файл из базы
        int idx = requestPath.lastIndexOf("/");
        // Only the last path segment is used, so the file is looked up by name in the files folder
        // only.
        String filename = requestPath.substring(idx + 1, requestPath.length());
        String basePath = System.getProperty("jboss.home.dir") + "/welcome-content/files/";
        File file = new File(basePath + filename);
        long size = file.length();
        long lm = file.lastModified();
        // The name is part of the hash, so two files with equal size and time still get different
        // tags.
        return "\"" + DigestUtils.md5Hex(filename + size + lm) + "\"";
    }

    private String calcHashResources(String requestPath) {
        //Высчитываем контрольную сумму на ресурс
        String path = System.getProperty("jboss.home.dir") + "/welcome-content/" + requestPath;
        File file = new File(path);
        long size = file.length();
        long lm = file.lastModified();
        // The leading empty string makes this string concatenation: size 512 and time 1000 give
        // "5121000", not the sum 1512. A missing file gives size 0 and time 0.
        return "\"" + DigestUtils.md5Hex(""+size + lm) + "\"";
    }

    @Override
    public void handleRequest(HttpServerExchange httpServerExchange) throws Exception {
        String reqPath = httpServerExchange.getRequestPath();

        String etagHash = null;
        // The download check runs first, so a download path ending in .js or .css is hashed from
        // the files folder by name, not as a resource.
        if (reqPath.contains("download")) {
            //запросили файл из базы
            etagHash = calcHashFiles(reqPath);
        } else if (reqPath.endsWith(".css") || reqPath.endsWith(".js") || reqPath.endsWith("html") ||
                   reqPath.contains("tiles") || reqPath.endsWith(".png") || reqPath.endsWith(".ttf") || reqPath.endsWith(".json")) {
            //запросили ресурс с папки файловой системы
            etagHash = calcHashResources(reqPath);
        }

        if (etagHash != null) {
            //есть патерн, требуется проверить на измение ресурса
            HeaderMap headers = httpServerExchange.getRequestHeaders();
            HeaderValues header = headers.get("If-None-Match");
            // Only the first If-None-Match value is compared.
            String reqHash = header == null ? null : header.peek();

            // Clients may send the tag without quotes; it is wrapped so equals() can match the
            // quoted tag.
            if (reqHash != null && !reqHash.startsWith("\"")) {
                reqHash = "\"" + reqHash + "\"";
            }

            //пишем в ответ клиенту, чтоб потом сравнить в другой раз
            httpServerExchange.getResponseHeaders()
                    .put(HttpString.tryFromString("ETag"), etagHash)
                    .put(HttpString.tryFromString("Cache-Control"), "no-cache");

            // Headers are set before this branch, so a 304 reply also carries the tag; no-cache
            // makes the browser check again each time.
            if (etagHash.equals(reqHash)) {
                //ресурс не изменился, возвращаем код 304 - Not modified
                new ResponseCodeHandler(StatusCodes.NOT_MODIFIED).handleRequest(httpServerExchange);
            } else {
                //иначе продолжаем думать дальше
                next.handleRequest(httpServerExchange);
            }
        } else {
            //В остальных случаях продолжаем думать дальше
            next.handleRequest(httpServerExchange);
        }

    }
}
