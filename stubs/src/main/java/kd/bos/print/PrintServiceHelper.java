/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.print;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.print.api.PrintWork;
import kd.bos.url.UrlService;

/**
 * The print service: takes print jobs (old way) or a print work (new way), keeps them under a new
 * print id and gives the URL the client opens to get the printed file.
 */
public class PrintServiceHelper {
    private static final Map<String, Object> PRINTS = new ConcurrentHashMap<>();

    private PrintServiceHelper() {
    }

    public static String doPrint(List<PrintJob> jobs, String printLang) {
        return keep(new ArrayList<>(jobs), printLang);
    }

    public static String doPrint(PrintWork work) {
        return keep(work, work.getPrintLang());
    }

    private static String keep(Object print, String printLang) {
        String printId = UUID.randomUUID().toString();
        PRINTS.put(printId, print);
        return UrlService.getDomainContextUrl() + "/print/download?id=" + printId
                + (printLang == null ? "" : "&lang=" + printLang);
    }
}
