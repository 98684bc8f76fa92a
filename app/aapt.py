"""Runs Debian's aapt v1 over the app's res and every AAR's res (unpacked by the libs module): writes R.java
and BuildConfig.java to <target>/generated-sources/r, the resources apk to <target>/resources.ap_, and
com/android/tools/test_config.properties into <target>/test-classes so that Robolectric finds them."""
import glob, os, re, subprocess, sys

base, target = sys.argv[1], sys.argv[2]
project = os.path.dirname(base)
manifest = os.path.join(project, "src/main/AndroidManifest.xml")
gen = os.path.join(target, "generated-sources/r")
apk = os.path.join(target, "resources.ap_")
os.makedirs(gen, exist_ok=True)

args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest,
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen, "-F", apk,
        "-S", os.path.join(project, "src/main/res")]
packages = []
for lib in sorted(glob.glob(os.path.join(project, "libs/target/aar-res/*"))):
    if os.path.isdir(os.path.join(lib, "res")):
        args += ["-S", os.path.join(lib, "res")]
        package = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml")).read()).group(1)
        if package not in packages:
            packages.append(package)
args += ["--extra-packages", ":".join(packages)]
subprocess.run(args, check=True)

package_dir = os.path.join(gen, "com/belsavia/chutapp")
with open(os.path.join(package_dir, "BuildConfig.java"), "w") as f:
    f.write("package com.belsavia.chutapp;\n\npublic final class BuildConfig {\n"
            "    public static final String APPLICATION_ID = \"com.belsavia.chutapp\";\n}\n")

config = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
            f"android_custom_package=com.belsavia.chutapp\n")
