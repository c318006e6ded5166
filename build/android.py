#!/usr/bin/env python3
"""Android build step for Maven (generate-sources).

Unpacks the classes of every AAR dependency into target/classes, runs Debian's aapt over the app's
resources and those of the AARs (making R for the app, the framework and every library, plus the
resource table), and writes the test_config.properties that Robolectric reads.
Arguments: <project dir> <file with the ':'-separated AAR paths>
"""
import os, re, subprocess, sys, zipfile

base, aar_list = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
aars = [p for p in open(aar_list).read().strip().split(os.pathsep) if p.endswith(".aar")]

res_dirs, packages = [], ["com.jalvivik.aframework"]
for aar in aars:
    # Named by group end, artifact and version: two artifacts may share a file name (runtime-1.1.1.aar).
    out = os.path.join(target, "aar", "-".join(aar.split(os.sep)[-4:-1]))
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

os.makedirs(gen, exist_ok=True)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-A", os.path.join(base, "src", "main", "assets"),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen, "-F", apk,
        "--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % manifest)
    f.write("android_merged_resources=%s\n" % os.path.join(base, "src", "main", "res"))
    f.write("android_merged_assets=%s\n" % os.path.join(base, "src", "main", "assets"))
    f.write("android_resource_apk=%s\n" % apk)
    f.write("android_custom_package=com.bellevik.passenger\n")
