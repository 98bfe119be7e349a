#!/usr/bin/env python3
# Stand-ins for the outside services the plugin talks to (NVD, CISA KEV, Maven Central search,
# Splunk HEC, Elasticsearch, the licensing API), for local runs and CI. Nothing here calls out.
# Every answer is computed from the request and the files in stubs/data/.
# Usage: python3 stubs/server.py PORT [--splunk-token TOKEN]
import json
import os
import re
import secrets
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


NVD = load('nvd-cves.json')
KEV = load('kev.json')
MAVEN = load('maven-versions.json')
SPLUNK_TOKEN = 'stub-hec-token'
RECEIVED = []
LOCK = threading.Lock()


def now_iso():
    return datetime.now(timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.%f')[:-3]


def int_arg(q, name, default):
    try:
        return int(q.get(name, [default])[0])
    except ValueError:
        return default


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    note = ''

    def log_request(self, code='-', size='-'):
        sys.stderr.write('%s %s %s -> %s%s\n' % (self.log_date_time_string(), self.command, self.path, code, self.note))

    def reply(self, status, body):
        data = json.dumps(body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        raw = self.raw
        try:
            return json.loads(raw)
        except ValueError:
            return {k: v[0] for k, v in parse_qs(raw).items()} or raw

    def do_GET(self):
        url = urlsplit(self.path)
        q = parse_qs(url.query)
        if url.path == '/rest/json/cves/2.0':
            self.nvd(q)
        elif url.path == '/kev/known_exploited_vulnerabilities.json':
            # CISA Known Exploited Vulnerabilities feed, in CISA's format; count is computed.
            self.reply(200, dict(KEV, count=len(KEV['vulnerabilities'])))
        elif url.path == '/solrsearch/select':
            self.central(q)
        elif url.path == '/_received':
            # Not an outside service: what the SIEM stand-ins below have kept, to check a run.
            with LOCK:
                self.reply(200, list(RECEIVED))
        else:
            self.reply(404, {'error': 'not found'})

    def do_POST(self):
        # Read the whole body first, so a kept-alive connection stays in step whatever the answer.
        self.raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8', 'replace')
        path = urlsplit(self.path).path
        if path == '/services/collector/event':
            self.splunk()
        elif path in ('/v1/licenses/validate', '/v1/licenses/activate'):
            self.licensing(path)
        elif re.fullmatch(r'/[^/_][^/]*/_doc/?', path):
            self.elastic(path)
        else:
            self.reply(404, {'error': 'not found'})

    # NVD CVE API 2.0 (/rest/json/cves/2.0): one CVE by cveId, or all records
    # paged by startIndex/resultsPerPage. Date filters (lastModStartDate...) are ignored.
    def nvd(self, q):
        if 'cveId' in q:
            found = [r for r in NVD if r['cve']['id'] == q['cveId'][0]]
            start, page = 0, found
        else:
            start = max(int_arg(q, 'startIndex', 0), 0)
            page = NVD[start:start + max(int_arg(q, 'resultsPerPage', 2000), 0)]
            found = NVD
        self.reply(200, {'resultsPerPage': len(page), 'startIndex': start, 'totalResults': len(found),
                         'format': 'NVD_CVE', 'version': '2.0', 'timestamp': now_iso(), 'vulnerabilities': page})

    # Maven Central search API (/solrsearch/select, core=gav): one doc per version of
    # the artifact named in q="g:G AND a:A", newest first.
    def central(self, q):
        query = q.get('q', [''])[0]
        g = re.search(r'\bg:"?([^"\s]+)', query)
        a = re.search(r'\ba:"?([^"\s]+)', query)
        rows, start = int_arg(q, 'rows', 20), int_arg(q, 'start', 0)
        versions = MAVEN.get('%s:%s' % (g.group(1), a.group(1)), []) if g and a else []
        docs = []
        for v in sorted(versions, key=lambda v: v['date'], reverse=True):
            ts = int(datetime.strptime(v['date'], '%Y-%m-%d').replace(tzinfo=timezone.utc).timestamp() * 1000)
            docs.append({'id': '%s:%s:%s' % (g.group(1), a.group(1), v['version']), 'g': g.group(1),
                         'a': a.group(1), 'v': v['version'], 'p': 'jar', 'timestamp': ts, 'ec': ['.jar', '.pom']})
        params = {'q': query, 'core': 'gav', 'rows': str(rows), 'start': str(start), 'wt': 'json'}
        self.reply(200, {'responseHeader': {'status': 0, 'QTime': 0, 'params': params},
                         'response': {'numFound': len(docs), 'start': start, 'docs': docs[start:start + rows]}})

    def keep(self, receiver, path, header, body):
        with LOCK:
            RECEIVED.append({'receiver': receiver, 'path': path, 'authorization': header, 'body': body})

    # Splunk HTTP Event Collector: checks "Authorization: Splunk <token>" against --splunk-token.
    def splunk(self):
        auth = self.headers.get('Authorization')
        body = self.body()
        if auth != 'Splunk ' + SPLUNK_TOKEN:
            self.reply(401, {'text': 'Invalid token', 'code': 4})
            return
        self.keep('splunk', self.path, auth, body)
        self.reply(200, {'text': 'Success', 'code': 0})

    # Elasticsearch document index API: POST /<index>/_doc, the id is generated here.
    def elastic(self, path):
        index = path.split('/')[1]
        self.keep('elastic', path, self.headers.get('Authorization'), self.body())
        with LOCK:
            seq = sum(1 for r in RECEIVED if r['receiver'] == 'elastic') - 1
        self.reply(201, {'_index': index, '_id': secrets.token_urlsafe(15), '_version': 1, 'result': 'created',
                         '_shards': {'total': 2, 'successful': 1, 'failed': 0}, '_seq_no': seq, '_primary_term': 1})

    # Licensing API (license validate/activate): ALWAYS refuses, whatever the key. The key is read
    # only to log a masked form of it; no answer here is ever valid or activated.
    def licensing(self, path):
        body = self.body()
        key = str(body.get('license_key') or '') if isinstance(body, dict) else ''
        self.note = ' (license_key %s)' % (key[:4] + '***' if key else 'missing')
        verdict = 'activated' if path.endswith('/activate') else 'valid'
        self.reply(404, {verdict: False, 'error': 'license_key not found.', 'license_key': None, 'meta': None})


def main(argv):
    global SPLUNK_TOKEN
    if len(argv) not in (2, 4) or (len(argv) == 4 and argv[2] != '--splunk-token'):
        sys.exit('usage: server.py PORT [--splunk-token TOKEN]')
    if len(argv) == 4:
        SPLUNK_TOKEN = argv[3]
    server = ThreadingHTTPServer(('127.0.0.1', int(argv[1])), Handler)
    sys.stderr.write('stubs listening on 127.0.0.1:%d\n' % server.server_address[1])
    server.serve_forever()


if __name__ == '__main__':
    main(sys.argv)
