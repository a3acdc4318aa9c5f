#!/usr/bin/env python3
"""Stand-in for the fines check service (service.example) and the fine photo service
(www.gibdd.ru), both over HTTPS, used by tests and the start command.
Usage: server.py OUTDIR  (OUTDIR made by setup.sh: server.crt, server.key).
Answers are computed per request from data.json next to this script (re-read every time)."""
import base64, json, os, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))


def norm(s):
    return "".join(str(s).split()).upper()


def svc(f, d):
    """Answer of POST /svc/v40/index.php as a dict."""
    if d.get("serviceOff"):
        return {"status": 503, "error": 0, "message": "Сервис временно недоступен, попробуйте позже", "request": {}}
    bad = {"status": 400, "error": 0, "message": "bad request", "request": {}}
    if "version" in f:
        try:
            if int(f["version"]) < int(d.get("minVersion", 0)):
                return {"status": 200, "error": 999, "request": {},
                        "message": "Версия приложения устарела. Пожалуйста, обновите приложение."}
        except ValueError:
            return bad
    if "regnum" in f or "regreg" in f or "stsnum" in f:
        if not all(k in f for k in ("regnum", "regreg", "stsnum")):
            return bad
        car = next((c for c in d.get("cars", []) if norm(c["regnum"]) == norm(f["regnum"])
                    and norm(c["regreg"]) == norm(f["regreg"])), None)
        if car and norm(car["stsnum"]) != norm(f["stsnum"]):
            req = {"error": 1, "count": 0, "data": [], "cacheDiv": {}, "cafapList": []}
        else:
            fines = car.get("fines", []) if car else []
            names = d.get("divisions", {})
            req = {"error": 0, "count": len(fines), "data": fines,
                   "cacheDiv": {x["Division"]: names.get(x["Division"], "") for x in fines},
                   "cafapList": d.get("cafapList", [])}
    elif "docnum" in f or "docdate" in f:
        if "docnum" not in f or "docdate" not in f:
            return bad
        lic = next((x for x in d.get("licences", []) if norm(x["docnum"]) == norm(f["docnum"])), None)
        if lic and lic["docdate"] != f["docdate"].strip():
            req = {"error": 1, "count": 0, "data": []}
        else:
            dec = lic.get("decisions", []) if lic else []
            req = {"error": 0, "count": len(dec), "data": dec}
    elif "vin" in f:
        v = next((x for x in d.get("vins", []) if norm(x["vin"]) == norm(f["vin"])), None)
        rec = v.get("records", []) if v else []
        req = {"error": 0, "count": len(rec), "data": rec}
    else:
        return bad
    return {"status": 200, "error": 0, "message": "", "request": req}


def pics(f, d):
    """Answer of POST /proxy/check/fines/2.0/pics.php as a dict."""
    for p in d.get("photos", []):
        if norm(p["post"]) == norm(f.get("post", "")) and norm(p["regnum"]) == norm(f.get("regnum", "")):
            out = []
            for name in p.get("files", []):
                with open(os.path.join(HERE, "photos", name), "rb") as fh:
                    out.append({"base64Value": base64.b64encode(fh.read()).decode("ascii")})
            return {"code": "OK", "photos": out}
    return {"code": "NOT_FOUND", "photos": []}


ROUTES = {("service.example", "/svc/v40/index.php"): svc,
          ("www.gibdd.ru", "/proxy/check/fines/2.0/pics.php"): pics}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        fn = ROUTES.get((host, self.path.split("?")[0]))
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n).decode("utf-8", "replace") if n else ""
        if not fn:
            return self.send(404, b"not found\n", "text/plain; charset=utf-8")
        form = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        with open(os.path.join(HERE, "data.json"), encoding="utf-8") as fh:
            data = json.load(fh)
        self.send(200, json.dumps(fn(form, data), ensure_ascii=False).encode("utf-8"))

    def do_GET(self):
        self.send(404, b"not found\n", "text/plain; charset=utf-8")


class TLSServer(ThreadingHTTPServer):
    ctx = None

    def get_request(self):  # handshake later, in the request's own thread
        s, a = self.socket.accept()
        return self.ctx.wrap_socket(s, server_side=True, do_handshake_on_connect=False), a

    def finish_request(self, request, addr):
        try:
            request.do_handshake()
        except (ssl.SSLError, OSError) as e:
            return sys.stderr.write(f"TLS handshake with {addr[0]} failed: {e}\n")
        super().finish_request(request, addr)


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: server.py OUTDIR")
    out = sys.argv[1]
    TLSServer.ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLSServer.ctx.load_cert_chain(os.path.join(out, "server.crt"), os.path.join(out, "server.key"))
    try:
        server = TLSServer(("127.0.0.1", 443), Handler)
    except OSError as e:
        sys.exit(f"stub server: cannot listen on 127.0.0.1:443: {e}")
    print("stub server listening on https://127.0.0.1:443", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
