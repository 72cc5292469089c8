// Build step run by Maven in generate-sources (java build/PrepareRes.java <basedir> <builddir> <package>):
// unpacks each AAR that copy-dependencies left in <builddir>/aars (classes into <builddir>/classes,
// res kept aside), merges the library manifests into the app's, runs Debian's aapt once to make
// R.java and the binary resources, and tells Robolectric where they are (test_config.properties).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class PrepareRes {
    /**
     * Namespace URI of the android: attributes; lookups use it, so whatever prefix a manifest
     * binds to it does not matter.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Platform resource package passed to aapt with -I, so framework resources and attributes
     * resolve; the file must exist at this fixed path.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Arguments in order: project base directory, build directory, app package; fewer than
        // three throws before anything is written.
        Path base = Paths.get(args[0]), build = Paths.get(args[1]);
        String appPackage = args[2];
        Path classes = build.resolve("classes"), unpacked = build.resolve("aar-unpacked");
        Files.createDirectories(classes);
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Document> libManifests = new ArrayList<>();
        Path aars = build.resolve("aars");
        List<Path> aarFiles = new ArrayList<>();
        // A missing aars directory is not an error: the list stays empty and aapt runs on the
        // app's resources alone.
        if (Files.isDirectory(aars)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) { ds.forEach(aarFiles::add); }
        // Sorting fixes the order for everything below: which class wins when two jars hold the
        // same entry, the order of the -S directories, and which library's manifest entry is kept
        // when names clash.
        Collections.sort(aarFiles);
        for (Path aar : aarFiles) {
            // Each AAR gets its own folder named after the file without .aar, e.g. aars/lib-a.aar
            // unpacks to aar-unpacked/lib-a.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            unzip(aar, dir);
            // All jars share one classes folder; since unzip replaces existing files, a later
            // AAR's class overwrites an earlier one at the same path.
            for (Path jar : jarsOf(dir)) unzip(jar, classes);
            Path res = dir.resolve("res");
            // An empty res folder is left out, so aapt never gets an -S with nothing in it.
            if (Files.isDirectory(res) && hasEntries(res)) {
                fixIdItems(res);
                resDirs.add(res);
            }
            Path mf = dir.resolve("AndroidManifest.xml");
            if (Files.exists(mf)) {
                Document d = parse(mf);
                String pkg = d.getDocumentElement().getAttribute("package");
                // Packages feed --extra-packages: blank ones, the app's own and repeats are
                // dropped, so each appears once.
                if (!pkg.isEmpty() && !pkg.equals(appPackage) && !packages.contains(pkg)) packages.add(pkg);
                libManifests.add(d);
            }
        }
        Path merged = build.resolve("merged/AndroidManifest.xml");
        Files.createDirectories(merged.getParent());
        // Must run before aapt, which reads the merged manifest through -M.
        mergeManifests(base.resolve("src/main/AndroidManifest.xml"), libManifests, appPackage, merged);

        Path rDir = build.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = build.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay"));
        // aapt also writes an R class into each library package, the list joined by colons, e.g.
        // com.a:com.b.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-M", merged.toString(), "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        // inheritIO sends aapt's output to the build log; a non-zero exit throws, so the
        // properties file is written only after aapt succeeds.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path cfg = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + merged + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + appPackage + "\n");
    }

    static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) { ds.forEach(jars::add); }
        return jars;
    }

    private static boolean hasEntries(Path dir) throws IOException {
        // findAny stops at the first entry; try-with-resources closes the directory stream.
        try (java.util.stream.Stream<Path> s = Files.list(dir)) { return s.findAny().isPresent(); }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            // Files.copy reads the stream only up to the end of the current entry, and
            // getNextEntry then moves on.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalized path lands outside the target folder, such as ../x, are
                // skipped.
                if (!out.startsWith(to)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                if (e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                // Parent folders are created per file because an archive need not list its
                // directory entries.
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt v1 rejects <id name="x"/> in values files; <item type="id"> means the same.
    static void fixIdItems(Path res) throws IOException {
        // Only top-level res folders whose names start with values are scanned, e.g. values and
        // values-tr.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(res, "values*")) {
            for (Path dir : ds) try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
                for (Path f : files) {
                    String s = Files.readString(f);
                    // The first pattern covers the self-closing form, the second an empty pair:
                    // <id name="a"></id> becomes <item type="id" name="a"/>. Only ids whose name
                    // is the first attribute, in double quotes, match.
                    String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                    // Files are rewritten only when something changed.
                    if (!t.equals(s)) Files.writeString(f, t);
                }
            }
        }
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
        // Required: without namespace awareness getAttributeNS finds nothing and getLocalName
        // returns null, so names would be neither deduplicated nor resolved.
        f2.setNamespaceAware(true);
        return f2.newDocumentBuilder().parse(f.toFile());
    }

    // Copies library permissions, features and <application> children into the app's manifest,
    // expanding ${applicationId} and resolving ".Name" class names against the library's package.
    static void mergeManifests(Path appManifest, List<Document> libs, String appPackage, Path out) throws Exception {
        Document app = parse(appManifest);
        Element root = app.getDocumentElement();
        // Library permissions and features go in front of this first <application> element;
        // library components go inside it.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> seen = new HashSet<>();
        // The app's own names are recorded first, so its entry wins over a library entry with the
        // same tag and name.
        collectNames(root, seen);
        for (Document lib : libs) {
            Element lroot = lib.getDocumentElement();
            String pkg = lroot.getAttribute("package");
            // Only direct children of the library root are examined; other top-level tags such as
            // uses-sdk are not copied.
            for (Node n = lroot.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                String tag = e.getTagName();
                if (tag.equals("uses-permission") || tag.equals("uses-feature") || tag.equals("permission")) {
                    copyInto(app, root, application, e, pkg, appPackage, seen);
                } else if (tag.equals("application")) {
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                        if (c instanceof Element) copyInto(app, application, null, (Element) c, pkg, appPackage, seen);
                }
            }
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(app), new StreamResult(out.toFile()));
    }

    static void collectNames(Element e, Set<String> seen) {
        NodeList all = e.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element c = (Element) all.item(i);
            String n = c.getAttributeNS(ANDROID_NS, "name");
            // Key is tag plus android:name, e.g. activity:com.example.Main; an element without
            // android:name adds nothing.
            if (!n.isEmpty()) seen.add(c.getTagName() + ":" + n);
        }
    }

    static void copyInto(Document app, Element parent, Element before, Element e, String pkg, String appPackage, Set<String> seen) {
        // importNode makes a deep copy owned by the app document; the library document is left
        // unchanged.
        Element copy = (Element) app.importNode(e, true);
        // Names are resolved before the key is built, so .Foo from package com.lib and com.lib.Foo
        // count as the same entry.
        fix(copy, pkg, appPackage);
        String key = copy.getTagName() + ":" + copy.getAttributeNS(ANDROID_NS, "name");
        // Unnamed elements are always copied; a named one whose key is already in seen is dropped,
        // and add records new keys for later libraries.
        if (!copy.getAttributeNS(ANDROID_NS, "name").isEmpty() && !seen.add(key)) return;
        // before is <application> for top-level tags, which land ahead of it; application children
        // get null and are appended.
        if (before != null) parent.insertBefore(copy, before); else parent.appendChild(copy);
    }

    static void fix(Element e, String pkg, String appPackage) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            // Every attribute has ${applicationId} replaced, e.g. ${applicationId}.provider
            // becomes the app package plus .provider.
            String v = a.getValue().replace("${applicationId}", appPackage);
            // Any attribute with local name name, in any namespace, starting with a dot gets the
            // library package prefixed: .Svc in com.lib becomes com.lib.Svc.
            if (a.getLocalName() != null && a.getLocalName().equals("name") && v.startsWith(".")) v = pkg + v;
            a.setValue(v);
        }
        // Recursion gives nested tags such as intent filters and meta-data the same rewriting.
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) fix((Element) c, pkg, appPackage);
    }
}
