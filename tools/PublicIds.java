/*
 * Reads R.java into type/name keys, walks every file under res to collect the resources it
 * defines, then writes the pins sorted by key. State lives in four static collections that main
 * fills in order: ids from R.java comes first, because pin looks every name up there. pinned and
 * unknown fill as pin is called, and idNames fills from @+id uses, enum and flag entries and
 * id-typed items. Output is written only after every resource has resolved; one unknown name exits
 * with status 1 and leaves both files as they were.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Build step: pins every resource that res/ defines to the id R.java gives it, so that the
 * resources aapt packages keep R.java's numbers. Writes res/values/public.xml, and
 * res/values/ids.xml for the ids the XML files create. Fails on a name R.java does not declare.
 * Usage: java tools/PublicIds.java path/to/R.java path/to/res
 */
public class PublicIds {
    /**
     * Key is "type/field" as R.java spells it, and the value is the id as eight hex digits; for
     * example 2131034112 becomes 0x7f050000.
     */
    static final Map<String, String> ids = new TreeMap<>();
    /**
     * Resources found under res, keyed by the names they are written with (dots kept) and mapped
     * to R.java's id; the TreeMap keeps public.xml sorted and holds each key once.
     */
    static final Map<String, String> pinned = new TreeMap<>();
    /**
     * Ids to write to ids.xml; being a TreeSet, an id created in many layouts is listed once.
     */
    static final TreeSet<String> idNames = new TreeSet<>();
    static final TreeSet<String> unknown = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        // Holds the last nested class header seen, so each field is filed under the class whose
        // header came before it in R.java.
        String type = null;
        Pattern cls = Pattern.compile("static final class (\\w+)");
        Pattern field = Pattern.compile("static final int (\\w+) = (\\d+);");
        for (String line : Files.readAllLines(new File(args[0]).toPath())) {
            Matcher m = cls.matcher(line);
            if (m.find()) {
                type = m.group(1);
            }
            m = field.matcher(line);
            // styleable fields are skipped because they index into attribute arrays rather than
            // being resource ids; the int[] arrays never match the field pattern anyway.
            if (m.find() && !"styleable".equals(type)) {
                ids.put(type + "/" + m.group(1), String.format("0x%08x", Long.parseLong(m.group(2))));
            }
        }
        File res = new File(args[1]);
        Pattern idUse = Pattern.compile("@\\+id/(\\w+)");
        for (File dir : res.listFiles()) {
            // Qualifiers after the first dash are dropped, so drawable-hdpi/icon.png pins
            // drawable/icon and values-v21 is read like values.
            String dirType = dir.getName().split("-")[0];
            for (File f : dir.listFiles()) {
                String name = f.getName();
                // These are the files this tool writes, so a previous run's output is never read
                // back as input.
                if (name.equals("public.xml") || name.equals("ids.xml")) {
                    continue;
                }
                if (name.endsWith(".xml")) {
                    // Any @+id/ in any XML file creates an id, values files included.
                    Matcher m = idUse.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    while (m.find()) {
                        idNames.add(m.group(1));
                    }
                }
                if (dirType.equals("values")) {
                    values(f);
                } else {
                    // A file resource is named by its file name up to the first dot, so foo.9.png
                    // pins drawable/foo.
                    pin(dirType, name.substring(0, name.indexOf('.')));
                }
            }
        }
        // pin adds each name to idNames again while this loop iterates it; the name is already
        // present, so the set does not change and iteration carries on.
        for (String id : idNames) {
            pin("id", id);
        }
        // Checked only after the whole walk, so one run reports every unknown name at once.
        if (!unknown.isEmpty()) {
            System.err.println("Resources that R.java does not declare: " + unknown);
            System.exit(1);
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by tools/PublicIds.java from R.java at each build. -->\n<resources>\n");
        for (Map.Entry<String, String> e : pinned.entrySet()) {
            // Splits the type/name key built by pin back into the two attributes of the public
            // tag.
            String[] tn = e.getKey().split("/");
            pub.append("    <public type=\"").append(tn[0]).append("\" name=\"").append(tn[1])
                    .append("\" id=\"").append(e.getValue()).append("\"/>\n");
        }
        // Lists every collected id, whether or not some other file also declares it.
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by tools/PublicIds.java at each build. -->\n<resources>\n");
        for (String id : idNames) {
            idXml.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        }
        write(new File(res, "values/public.xml"), pub.append("</resources>\n").toString());
        write(new File(res, "values/ids.xml"), idXml.append("</resources>\n").toString());
    }

    static void values(File f) throws Exception {
        // getElementsByTagName("*") returns all descendant elements in document order, nested ones
        // included, so the enum and flag children of an attr are visited.
        NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
                .getDocumentElement().getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String tag = e.getTagName();
            String name = e.getAttribute("name");
            // A typed item counts only as a direct child of resources; an item nested in a style
            // or array is an entry of that resource, not a resource of its own.
            if (tag.equals("item") && e.hasAttribute("type") && e.getParentNode() == e.getOwnerDocument().getDocumentElement()) {
                pin(e.getAttribute("type"), name);
            } else if (tag.equals("string") || tag.equals("color") || tag.equals("dimen")
                    || tag.equals("style") || tag.equals("attr")) {
                pin(tag, name);
            } else if (tag.equals("enum") || tag.equals("flag")) {
                pin("id", name);
            }
        }
    }

    static void pin(String type, String name) {
        if (type.equals("id")) {
            idNames.add(name);
        }
        // R.java turns dots in names into underscores, so style Theme.App is looked up as
        // style/Theme_App but pinned under its written name.
        String id = ids.get(type + "/" + name.replace('.', '_'));
        if (id == null) {
            // Unknown names are only collected here; main decides to exit once every file has been
            // read.
            unknown.add(type + "/" + name);
        } else {
            pinned.put(type + "/" + name, id);
        }
    }

    static void write(File f, String text) throws Exception {
        // Rewrites only when the text differs, so an unchanged file keeps its modification time.
        if (!f.exists() || !new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).equals(text)) {
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
