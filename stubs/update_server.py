"""Stand-in for the update server https://updates.example (not the real service).

Serves the files under a folder, updates/latest.json and download/NAME.apk, over HTTPS on port 443
of this machine (root is needed for the port). On first start it makes a self-signed certificate
for updates.example and a PKCS12 trust store holding it (password changeit), for the JVM's
javax.net.ssl.trustStore; the JVM's jdk.net.hosts.file (stubs/hosts) maps the name to 127.0.0.1.

    python3 stubs/update_server.py FOLDER   serves FOLDER (the build's state is in target/update-server)
    python3 stubs/update_server.py          only makes the certificate and the trust store
"""
import functools, http.server, os, ssl, subprocess, sys

state = 'target/update-server'
key, cert, trust = (os.path.join(state, name) for name in ('key.pem', 'cert.pem', 'trust.p12'))
if not os.path.exists(trust):
    os.makedirs(state, exist_ok=True)
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '365',
                    '-subj', '/CN=updates.example', '-addext', 'subjectAltName=DNS:updates.example',
                    '-keyout', key, '-out', cert], check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'updates.example', '-file', cert,
                    '-keystore', trust, '-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, capture_output=True)
if len(sys.argv) < 2:
    sys.exit()
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=sys.argv[1])
server = http.server.ThreadingHTTPServer(('127.0.0.1', 443), handler)
server.socket = context.wrap_socket(server.socket, server_side=True)
print('serving', sys.argv[1], 'at https://updates.example', flush=True)
server.serve_forever()
