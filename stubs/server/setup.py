#!/usr/bin/env python3
"""Build step of the server stand-in (stubs/server), run by Maven before the tests.

Writes <target>/hosts, which maps every host name of hosts.txt to the stand-in's address (the JVM
reads it through -Djdk.net.hosts.file), and, when missing or older than hosts.txt, makes with
keytool the stand-in's self-signed TLS key (<target>/server-keystore.p12, naming every host) and
the trust store that holds its certificate (<target>/server-truststore.p12, for
-Djavax.net.ssl.trustStore).

Usage: setup.py <stubs/server> <target> <server ip> <java home>
"""
import os, socket, subprocess, sys

here, target, ip, java_home = sys.argv[1:5]
PASSWORD = "stubserver"
listing = os.path.join(here, "hosts.txt")
names = [l.split("#")[0].strip() for l in open(listing)]
names = [n for n in names if n]
os.makedirs(target, exist_ok=True)
with open(os.path.join(target, "hosts"), "w") as f:
    f.write("127.0.0.1 localhost %s\n%s %s\n" % (socket.gethostname(), ip, " ".join(names)))

key = os.path.join(target, "server-keystore.p12")
trust = os.path.join(target, "server-truststore.p12")
cert = os.path.join(target, "server.cer")
if not os.path.exists(trust) or os.path.getmtime(trust) < os.path.getmtime(listing):
    for p in (key, trust, cert):
        if os.path.exists(p):
            os.remove(p)
    keytool = os.path.join(java_home, "bin", "keytool")
    store = ["-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "server"]
    for args in (["-genkeypair", "-keystore", key, "-keyalg", "RSA", "-keysize", "2048",
                  "-validity", "3650", "-dname", "CN=server stand-in",
                  "-ext", "SAN=" + ",".join("dns:" + n for n in names)],
                 ["-exportcert", "-keystore", key, "-file", cert],
                 ["-importcert", "-noprompt", "-keystore", trust, "-file", cert]):
        run = subprocess.run([keytool] + args + store, capture_output=True, text=True)
        if run.returncode:
            sys.exit("keytool failed: " + run.stdout + run.stderr)
