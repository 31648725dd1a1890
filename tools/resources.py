#!/usr/bin/env python3
"""Resource pipeline for the build (run by Maven in generate-resources).

1. Writes res/values/public.xml: every resource that res/ defines, pinned to its id in the
   committed R.java, and every id that layouts or menus create, declared as an id item.
2. Runs aapt into target/resources.ap_ (with assets/ when it exists).
3. Fails when an id that aapt gives differs from the committed R.java.

usage: resources.py <project dir> <build dir> <framework-res.apk>
"""
import os, re, subprocess, sys
import xml.etree.ElementTree as ET

root, build, framework = sys.argv[1:4]
res = os.path.join(root, "res")
committed_r = os.path.join(root, "src/main/java/com/renvorio/doforms/android/R.java")
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"

def read_r(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m and "static final class" in line:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool",
              "integer": "integer", "style": "style", "string-array": "array",
              "integer-array": "array", "array": "array", "plurals": "plurals", "drawable": "drawable"}

def defined():
    found, ids = set(), set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        path = os.path.join(res, folder)
        for name in sorted(os.listdir(path)):
            file = os.path.join(path, name)
            if kind == "values":
                if name == "public.xml":
                    continue
                for el in ET.parse(file).getroot():
                    tag = el.tag if el.tag != "item" else el.get("type")
                    if tag == "id":
                        ids.add(el.get("name"))
                    elif tag in VALUE_TAGS:
                        found.add((VALUE_TAGS[tag], el.get("name")))
                continue
            found.add((kind, name.split(".")[0]))
            if name.endswith(".xml"):
                for el in ET.parse(file).iter():
                    for value in el.attrib.values():
                        if value.startswith("@+id/"):
                            ids.add(value[5:])
    return found, ids

r = read_r(committed_r)
found, ids = defined()
found |= {("id", i) for i in ids}
lines = ['<?xml version="1.0" encoding="utf-8"?>',
         "<!-- Written by tools/resources.py at each build: pins every resource that res/ defines to its",
         "     id in the committed R.java, and declares the ids that layouts create. -->", "<resources>"]
missing = []
for kind, name in sorted(found):
    key = (kind, name.replace(".", "_"))
    if key not in r:
        missing.append("%s/%s" % key)
        continue
    if kind == "id":
        lines.append('    <item type="id" name="%s"/>' % name)
    lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, r[key]))
lines.append("</resources>")
if missing:
    sys.exit("resources that the committed R.java does not name: " + ", ".join(missing))
os.makedirs(os.path.join(res, "values"), exist_ok=True)
text = "\n".join(lines) + "\n"
public = os.path.join(res, "values", "public.xml")
if not os.path.exists(public) or open(public, encoding="utf-8").read() != text:
    open(public, "w", encoding="utf-8").write(text)

gen = os.path.join(build, "aapt-r")
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-M", os.path.join(root, "AndroidManifest.xml"), "-S", res,
       "-I", framework, "-F", os.path.join(build, "resources.ap_"), "-J", gen]
if os.path.isdir(os.path.join(root, "assets")):
    cmd += ["-A", os.path.join(root, "assets")]
subprocess.run(cmd, check=True)

given = {}
for dirpath, _, files in os.walk(gen):
    if "R.java" in files:
        given.update(read_r(os.path.join(dirpath, "R.java")))
wrong = ["%s/%s aapt 0x%08x, R.java %s" % (k[0], k[1], v, "0x%08x" % r[k] if k in r else "none")
         for k, v in sorted(given.items()) if k[0] != "attr" and r.get(k) != v]
if wrong:
    sys.exit("aapt ids differ from the committed R.java:\n  " + "\n  ".join(wrong))
