"""Unpacks every AAR in <target>/aar: its classes (classes.jar and libs/*.jar) into <target>/classes, so that
they land in this module's jar, and its res/ and AndroidManifest.xml into <target>/aar-res/<name>/, patched
where Debian's aapt v1 can't read the newer resource syntax."""
import io, os, re, sys, zipfile

target = sys.argv[1]
classes = os.path.join(target, "classes")
aar_dir = os.path.join(target, "aar")


def extract_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.upper().startswith("META-INF/") and not entry.endswith(".kotlin_module"):
                continue
            out = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def patch(path, text):
    if "/values" in path:
        text = re.sub(r"<id ([^>]*?)/>", r'<item type="id" \1/>', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
        text = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r"\1", text)
    if "/layout" in path:
        text = re.sub(r'"@id/', '"@+id/', text)
    return text


for name in sorted(os.listdir(aar_dir)):
    if not name.endswith(".aar"):
        continue
    res_root = os.path.join(target, "aar-res", name[:-4])
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        for entry in aar.namelist():
            if entry == "classes.jar" or entry.startswith("libs/") and entry.endswith(".jar"):
                extract_jar(aar.read(entry))
            elif entry == "AndroidManifest.xml" or entry.startswith("res/") and not entry.endswith("/"):
                out = os.path.join(res_root, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = aar.read(entry)
                if entry.endswith(".xml"):
                    data = patch(entry, data.decode("utf-8")).encode("utf-8")
                with open(out, "wb") as f:
                    f.write(data)
