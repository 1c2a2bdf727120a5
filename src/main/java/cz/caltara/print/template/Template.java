/*
 * Defines a fixed set of printer templates, each pairing a display title with a character encoding
 * name and a semicolon-separated escape-code string. The constructor is private, so the three
 * array entries are the only instances, and callers list or look them up by title.
 */
package cz.caltara.print.template;

import java.util.ArrayList;
import java.util.List;

public class Template {
    /**
     * Array order sets the order returned by getTemplates and getTemplateNames.
     */
    private final static Template[] templates = new Template[] {
            new Template("Česky-CASHINO PTPII", "IBM852", "1b;74;12"),
            new Template("Danish-Star SM-L200", "IBM865", "1b;52;4;1b;1d;74;9"),
            new Template("Korean-BIXOLON", "EUC-KR", "")
    };

    /**
     * Returns the shared array itself, so writes into it change every later lookup.
     */
    public static Template[] getTemplates() {
        return templates;
    }
    public static List<String> getTemplateNames() {
        List<String> list = new ArrayList<>();
        for (Template template : templates) {
            list.add(template.getTitle());
        }
        return list;
    }
    /**
     * Scans in array order with exact, case-sensitive equals; a null or unknown title matches
     * nothing and yields null.
     */
    public static Template getTemplate(String title) {
        for (Template template : templates) {
            if (template.getTitle().equals(title)) {
                return template;
            }
        }
        return null;
    }

    private final String title;
    private final String encoding;
    private final String escCodes;

    private Template(String title, String encoding, String escCodes) {
        this.title = title;
        this.encoding = encoding;
        this.escCodes = escCodes;
    }

    public String getTitle() {
        return this.title;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public String getEscCodes() {
        return this.escCodes;
    }
}
