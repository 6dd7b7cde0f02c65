#!/usr/bin/env python3
"""Stand-in for the outside servers epic AI calls, for tests and tries on this machine.

None of the real servers can be had here, so this one program answers for all of them, on
127.0.0.1 only, keeping everything in memory (Python 3 standard library only):
  chat relay, usage and codes   https://lumaro-ai.lumaro.example/api/{chat,usage,redeem}
  sign-in page                  https://site.example/app-auth.html?state=S[&email=E][&error=X]
  token refresh                 https://securetoken.googleapis.com/v1/token
  Firestore REST                https://firestore.googleapis.com/v1/projects/P/databases/(default)/documents/...
  feedback                      https://feedback-worker.example/api/feedback
  shares and the share page     https://share-api.example/api/share[/ID], https://share-page.example/share?c=ID
  bot hosting, oneWord          https://fs.sitehost.example/dbhosting/api/bots..., /one-sync/word/ID
  avatars, update manifest, APK https://app-host.example/... , https://lh3.googleusercontent.com/...
  any other host (GET)          a small stand-in web page for the link reader
  an MCP server (Streamable HTTP) at http://localhost:PORT/mcp (tools add, word_count, save_note)
The app reaches it through the Java system property epicai.server=http://127.0.0.1:PORT: a call to
https://HOST/PATH?Q arrives here as /HOST/PATH?Q.

Start:  python3 stubs/server.py PORT [VERSION_CODE VERSION_NAME]
        (PORT 0 picks a free one; the first line printed is "PORT n". The version offered by the
        update manifest is the app's own, read from BuildConfig.java, unless given here.)

Control and inspection (all JSON; POST bodies are JSON):
  GET  /stub/ping                  {"ok":true}
  POST /stub/reset                 forget everything below (queued replies, limits, documents...)
  POST /stub/replies   [item...]   queue the next chat replies, used in order (quiet calls too): a
                                   string is streamed as exactly that text (then usage, meta); a
                                   list of event objects is streamed one `data:` line each, as given
  GET  /stub/requests              [chat request body...] every chat call received, in order
  POST /stub/delay     {"ms":N}    pause between streamed chat chunks (default 0)
  POST /stub/usage     {"email"?,"used"?,"limit"?}  set today's counter (no email: the 5 free messages)
  POST /stub/codes     {"code","limit","plan"?}     register a code and the daily allowance it gives
  GET  /stub/codes                 {"codes":{code:{limit,plan}},"redeemed":{code:[email...]}}
  POST /stub/update    {"versionCode","versionName","url"?}  offer this version (APK served at url)
  GET  /stub/update                {"versionCode","versionName","url","downloads"}
  GET  /stub/firestore             {"coll/id":{fields}}     POST the same shape to add documents
  GET  /stub/feedback              [{...body, "auth":email|null}]
  GET  /stub/shares                {id:{"title","messages","app","auth"}}
  GET  /stub/bots                  {id:{"name","slots","owner","files":{path:text},"installed"}}
  GET  /stub/docs                  {id:{"name","updated","owner","doc"}}    (oneWord uploads)
  GET  /stub/mcp                   {"calls":[{method,params,session}],"notes":[...],"sessions":N}
  POST /stub/mcp       {"token"?,"expire"?}   require this Bearer token / drop all MCP sessions
  POST /stub/pages     {url:html}  what GET of that outside url answers (default: a stand-in page)
  POST /stub/fail      {"path","code","body"?,"times"?}  the next calls whose path starts with
                                   path (e.g. "/share-api.example") answer code + body instead
  GET  /stub/log                   [{"method","path","auth"}] every outside call received
"""
import base64, datetime, io, json, os, re, struct, sys, threading, time, uuid, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, unquote_plus, urlsplit

LOCK = threading.RLock()
S = {}
FREE = 5            # messages a day without a token
ALLOWANCE = 50000   # tokens a day with one, until a code raises it
VERSION = [0, '0']  # the app's own version, filled in at start
SCREEN, FILES, LINKS = '[Screen — ', '[Attached files', '[Web pages'  # blocks the app puts in the system prompt


def reset():
    S.clear()
    S.update(replies=[], requests=[], delay=0, used={}, limits={}, plans={}, codes={}, redeemed={},
             update=None, downloads=0, accounts={}, docs={}, feedback=[], shares={}, bots={},
             words={}, mcp_calls=[], notes=[], sessions=set(), mcp_token=None, pages={}, fails=[],
             log=[])


def today():
    return datetime.date.today().isoformat()


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).isoformat().replace('+00:00', 'Z')


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b'=').decode()


def jwt(acc):
    head = b64url(json.dumps({'alg': 'none', 'typ': 'JWT'}).encode())
    claims = dict(acc, exp=int(time.time()) + 3600, iat=int(time.time()))
    return head + '.' + b64url(json.dumps(claims).encode()) + '.stub'


def claims(auth):
    """The email and claims of an unsigned JWT in an Authorization header, or None."""
    if not auth or not auth.startswith('Bearer '):
        return None
    try:
        part = auth[7:].split('.')[1]
        c = json.loads(base64.urlsafe_b64decode(part + '=' * (-len(part) % 4)))
        return c if c.get('email') else None
    except Exception:
        return None


def png(seed):
    """A small valid PNG: 64x64, one colour picked from the seed."""
    h = zlib.crc32(seed.encode())
    rgb = bytes(((h >> 16) & 255, (h >> 8) & 255, h & 255))
    raw = b''.join(b'\0' + rgb * 64 for _ in range(64))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 64, 64, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def apk(name):
    """An APK-shaped body: a zip holding a placeholder manifest."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        z.writestr('AndroidManifest.xml', 'stand-in APK %s' % name)
    return out.getvalue()


def words(text):
    """The text cut into word-sized chunks that join back into exactly the text."""
    return re.findall(r'\s*\S+\s*|\s+', text) or ['']


def text_of(content):
    if isinstance(content, list):
        return ' '.join(p.get('text', '') for p in content if isinstance(p, dict) and p.get('type') == 'text')
    return content if isinstance(content, str) else ''


def plural(n, word):
    return '%d %s%s' % (n, word, '' if n == 1 else 's')


def default_reply(req):
    """Reasoning line and answer made from the request: the last user message quoted, and what
    came with it."""
    msgs = req.get('messages') or []
    users = [m for m in msgs if m.get('role') == 'user']
    last = text_of(users[-1].get('content')) if users else ''
    images = sum(1 for m in msgs if isinstance(m.get('content'), list)
                 for p in m['content'] if isinstance(p, dict) and p.get('type') == 'image_url')
    system = ' '.join(text_of(m.get('content')) for m in msgs if m.get('role') == 'system')
    blocks = [name for name, there in (('a screen block', SCREEN in system),
                                       ('attached files', FILES in system),
                                       ('a link block', LINKS in system)) if there]
    came = 'With it came %s and %s' % (plural(len(msgs), 'message'), plural(images, 'image'))
    came += '; the system prompt held ' + ' and '.join(blocks) if blocks else \
        '; the system prompt held no screen, file or link block'
    reasoning = 'The user sent %s; I answer by quoting it.' % plural(len(last.split()), 'word')
    return reasoning, 'You said: "%s". %s.' % (last.strip(), came)


def tokens(text):
    return max(1, len(text) // 4)


# ── Firestore ──

VALUE_KINDS = {'nullValue', 'booleanValue', 'integerValue', 'doubleValue', 'stringValue',
               'timestampValue', 'mapValue', 'arrayValue'}


def fs_value(v):
    """A request value made canonical (integers as strings), or ValueError when malformed."""
    if not isinstance(v, dict) or len(v) != 1 or next(iter(v)) not in VALUE_KINDS:
        raise ValueError('Invalid value: %s' % json.dumps(v)[:200])
    kind, x = next(iter(v.items()))
    if kind == 'integerValue':
        return {kind: str(int(x))}
    if kind == 'mapValue':
        return {kind: {'fields': fs_fields((x or {}).get('fields') or {})}}
    if kind == 'arrayValue':
        return {kind: {'values': [fs_value(i) for i in (x or {}).get('values') or []]}}
    return {kind: x}


def fs_fields(fields):
    return {k: fs_value(v) for k, v in fields.items()}


class H(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *a):
        pass

    # ── plumbing ──

    def send(self, code, data=b'', ctype='application/json', headers=()):
        if not isinstance(data, bytes):
            data = (data if isinstance(data, str) else json.dumps(data)).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def err(self, code, message, **more):
        self.send(code, dict({'error': message}, **more))

    def json_body(self):
        try:
            return json.loads(self.raw or b'null')
        except ValueError:
            return None

    def handle_any(self):
        n = int(self.headers.get('Content-Length') or 0)
        self.raw = self.rfile.read(n) if n else b''
        self.method = (self.headers.get('X-HTTP-Method-Override') or self.command).upper()
        u = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.queries = parse_qs(u.query)
        self.who = claims(self.headers.get('Authorization'))
        if u.path == '/mcp':
            return self.mcp()
        host, _, path = u.path.lstrip('/').partition('/')
        path = '/' + path
        if host == 'stub':
            return self.stub(path)
        with LOCK:
            S['log'].append({'method': self.method, 'path': u.path + ('?' + u.query if u.query else ''),
                             'auth': self.who and self.who['email']})
            fail = next((f for f in S['fails'] if u.path.startswith(f['path'])), None)
            if fail:
                fail['times'] -= 1
                if fail['times'] <= 0:
                    S['fails'].remove(fail)
        if fail:
            return self.send(fail.get('code', 500), fail.get('body', {'error': 'stub failure'}))
        route = {'lumaro-ai.lumaro.example': self.relay, 'site.example': self.signin_page,
                 'securetoken.googleapis.com': self.securetoken, 'firestore.googleapis.com': self.firestore,
                 'feedback-worker.example': self.feedback, 'share-api.example': self.share_api,
                 'share-page.example': self.share_page, 'fs.sitehost.example': self.sitehost,
                 'app-host.example': self.app_host, 'lh3.googleusercontent.com': self.avatar}.get(host)
        if route:
            return route(path)
        if self.method == 'GET':
            return self.web_page(host, path, u.query)
        self.err(404, 'no stand-in for %s %s' % (self.method, u.path))

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any

    # ── control and inspection ──

    def stub(self, path):
        b, m = self.json_body(), self.method
        with LOCK:
            if path == '/ping':
                return self.send(200, {'ok': True})
            if path == '/reset':
                reset()
                return self.send(200, {'ok': True})
            if path == '/replies' and m == 'POST':
                S['replies'] += b
                return self.send(200, {'queued': len(S['replies'])})
            if path == '/delay':
                S['delay'] = b.get('ms', 0) / 1000.0
                return self.send(200, {'ok': True})
            if path == '/usage' and m == 'POST':
                who = b.get('email') or ''
                if 'used' in b:
                    S['used'][(who, today())] = b['used']
                if 'limit' in b:
                    S['limits'][who] = b['limit']
                return self.send(200, {'ok': True})
            if path == '/codes' and m == 'POST':
                S['codes'][b['code']] = {'limit': b['limit'], 'plan': b.get('plan', 'plus')}
                return self.send(200, {'ok': True})
            if path == '/update' and m == 'POST':
                S['update'] = b
                return self.send(200, self.manifest())
            if path == '/firestore' and m == 'POST':
                for key, fields in b.items():
                    S['docs'][key] = {'fields': fs_fields(fields), 'updateTime': now_iso()}
                return self.send(200, {'ok': True})
            if path == '/mcp' and m == 'POST':
                if 'token' in b:
                    S['mcp_token'] = b['token']
                if b.get('expire'):
                    S['sessions'].clear()
                return self.send(200, {'ok': True})
            if path == '/pages' and m == 'POST':
                S['pages'].update(b)
                return self.send(200, {'ok': True})
            if path == '/fail' and m == 'POST':
                S['fails'].append(dict(b, times=b.get('times', 1)))
                return self.send(200, {'ok': True})
            views = {
                '/requests': lambda: S['requests'],
                '/codes': lambda: {'codes': S['codes'], 'redeemed': S['redeemed']},
                '/update': lambda: dict(self.manifest(), downloads=S['downloads']),
                '/firestore': lambda: {k: d['fields'] for k, d in S['docs'].items()},
                '/feedback': lambda: S['feedback'], '/shares': lambda: S['shares'],
                '/bots': lambda: S['bots'], '/docs': lambda: S['words'], '/log': lambda: S['log'],
                '/mcp': lambda: {'calls': S['mcp_calls'], 'notes': S['notes'],
                                 'sessions': len(S['sessions'])},
            }
            if path in views and m == 'GET':
                return self.send(200, views[path]())
        self.err(404, 'unknown stub endpoint %s %s' % (m, path))

    # ── chat relay, usage, codes ──

    @staticmethod
    def limit_of(email):
        return S['limits'].get(email, ALLOWANCE if email else FREE)

    def relay(self, path):
        if path == '/api/usage' and self.method == 'GET':
            if not self.who:
                return self.err(401, 'Sign in to see your usage.')
            e = self.who['email']
            with LOCK:
                return self.send(200, {'used': S['used'].get((e, today()), 0), 'limit': self.limit_of(e),
                                       'plan': S['plans'].get(e, 'free')})
        if path == '/api/redeem' and self.method == 'POST':
            if not self.who:
                return self.err(401, 'Sign in to redeem a code.')
            code, e = ((self.json_body() or {}).get('code') or '').strip(), self.who['email']
            with LOCK:
                c = S['codes'].get(code)
                if not c:
                    return self.err(404, "That code isn't valid.")
                if e in S['redeemed'].get(code, []):
                    return self.err(409, 'You already used that code.')
                S['redeemed'].setdefault(code, []).append(e)
                S['limits'][e] = max(self.limit_of(e), c['limit'])
                S['plans'][e] = c['plan']
                return self.send(200, {'ok': True, 'limit': S['limits'][e]})
        if path != '/api/chat' or self.method != 'POST':
            return self.err(404, 'not found')
        req = self.json_body()
        if not isinstance(req, dict) or not isinstance(req.get('messages'), list):
            return self.err(400, 'Bad request: messages missing.')
        auth = self.headers.get('Authorization')
        quiet = bool(req.get('quiet'))
        with LOCK:
            S['requests'].append(req)
            if auth and not self.who:
                return self.err(401, 'Your sign-in expired. Sign in again.')
            e = self.who['email'] if self.who else ''
            n = self.limit_of(e)
            if not quiet and S['used'].get((e, today()), 0) >= n:
                return self.err(429, ("You've used today's allowance of %d tokens. It renews tomorrow, or a "
                                      "code can raise it." if e else "You've used today's %d free messages. "
                                      "Sign in with Google for more, or come back tomorrow.") % n, limit=n)
            item = S['replies'].pop(0) if S['replies'] else None
            delay = S['delay']
        if isinstance(item, list):
            events = item
        else:
            reasoning, text = (None, item) if isinstance(item, str) else default_reply(req)
            t_in = tokens(json.dumps(req['messages']))
            events = ([{'choices': [{'delta': {'reasoning_content': reasoning}}]}] if reasoning else []) + \
                [{'choices': [{'delta': {'content': w}}]} for w in words(text)] + \
                [{'usage': {'in': t_in, 'out': tokens(text), 'exact': True}},
                 {'meta': {'finish': 'stop', 'stalled': False}}]
        if not quiet:
            spent = 1 if not e else sum(ev['usage'].get('in', 0) + ev['usage'].get('out', 0)
                                        for ev in events if isinstance(ev, dict) and 'usage' in ev) or 1
            with LOCK:
                S['used'][(e, today())] = S['used'].get((e, today()), 0) + spent
        self.send_response(200)
        self.send_header('Content-Type', 'text/event-stream')
        self.send_header('Connection', 'close')
        self.end_headers()
        self.close_connection = True
        try:
            for ev in events + ['[DONE]']:
                self.wfile.write(('data: %s\n\n' % (ev if isinstance(ev, str) else json.dumps(ev))).encode())
                self.wfile.flush()
                if delay:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError):
            pass

    # ── sign-in ──

    def signin_page(self, path):
        if path != '/app-auth.html':
            return self.web_page('site.example', path, '')
        state = self.query.get('state', '')
        if self.query.get('error'):
            to = 'epicai://auth?state=%s&error=%s' % (quote(state), quote(self.query['error']))
        else:
            email = self.query.get('email') or 'tester@example.com'
            local = email.split('@')[0]
            acc = {'email': email, 'name': self.query.get('name') or local.capitalize(),
                   'picture': 'https://lh3.googleusercontent.com/a/%s=s96-c' % local,
                   'user_id': uuid.uuid5(uuid.NAMESPACE_DNS, email).hex[:28]}
            rt = 'rt-' + uuid.uuid4().hex
            with LOCK:
                S['accounts'][rt] = acc
            to = 'epicai://auth?state=%s&rt=%s' % (quote(state), rt)
        self.send(302, to, 'text/plain', [('Location', to)])

    def securetoken(self, path):
        form = {k: v[-1] for k, v in parse_qs(self.raw.decode()).items()}
        with LOCK:
            acc = S['accounts'].get(form.get('refresh_token'))
        if path != '/v1/token' or form.get('grant_type') != 'refresh_token' or not acc:
            return self.send(400, {'error': {'code': 400, 'message': 'INVALID_REFRESH_TOKEN',
                                             'status': 'INVALID_ARGUMENT'}})
        self.send(200, {'id_token': jwt(acc), 'expires_in': '3600', 'refresh_token': form['refresh_token'],
                        'user_id': acc['user_id']})

    # ── Firestore ──

    def fs_err(self, code, status, message):
        self.send(code, {'error': {'code': code, 'message': message, 'status': status}})

    def firestore(self, path):
        m = re.match(r'/v1/(projects/[^/]+/databases/[^/]+/documents)(.*)$', unquote(path))
        if not m:
            return self.fs_err(404, 'NOT_FOUND', 'Unknown path.')
        if not self.headers.get('Authorization', '').startswith('Bearer '):
            return self.fs_err(401, 'UNAUTHENTICATED', 'Request is missing required authentication credential.')
        root, rest = m.groups()
        if rest == ':runQuery' and self.method == 'POST':
            return self.run_query(root)
        parts = [unquote_plus(p) for p in re.match(r'/v1/[^/]+/[^/]+/[^/]+/[^/]+/documents/?(.*)$',
                                                   path).group(1).split('/')]
        if len(parts) % 2 or not all(parts):
            return self.fs_err(400, 'INVALID_ARGUMENT', 'A document path needs a collection and an id.')
        key = '/'.join(parts)
        with LOCK:
            doc = S['docs'].get(key)
            if self.method == 'GET':
                if not doc:
                    return self.fs_err(404, 'NOT_FOUND', 'Document "%s/%s" not found.' % (root, key))
                return self.send(200, self.fs_doc(root, key, doc))
            if self.method == 'DELETE':
                S['docs'].pop(key, None)
                return self.send(200, {})
            if self.method == 'PATCH':
                try:
                    fields = fs_fields((self.json_body() or {}).get('fields') or {})
                except ValueError as e:
                    return self.fs_err(400, 'INVALID_ARGUMENT', str(e))
                mask = self.queries.get('updateMask.fieldPaths')
                if mask is None:
                    new = fields
                else:
                    new = dict(doc['fields']) if doc else {}
                    for f in mask:
                        f = f.strip('`')
                        if f in fields:
                            new[f] = fields[f]
                        else:
                            new.pop(f, None)
                S['docs'][key] = {'fields': new, 'updateTime': now_iso()}
                return self.send(200, self.fs_doc(root, key, S['docs'][key]))
        self.fs_err(400, 'INVALID_ARGUMENT', 'Unsupported method %s.' % self.method)

    @staticmethod
    def fs_doc(root, key, doc):
        return {'name': root + '/' + key, 'fields': doc['fields'], 'updateTime': doc['updateTime']}

    def run_query(self, root):
        q = (self.json_body() or {}).get('structuredQuery') or {}
        coll = ((q.get('from') or [{}])[0]).get('collectionId')
        where = q.get('where') or {}
        filters = [where['fieldFilter']] if 'fieldFilter' in where else []
        try:
            for f in filters:
                if f.get('op') != 'EQUAL':
                    return self.fs_err(400, 'INVALID_ARGUMENT', 'The stand-in knows only EQUAL filters.')
                f['value'] = fs_value(f.get('value'))
        except ValueError as e:
            return self.fs_err(400, 'INVALID_ARGUMENT', str(e))
        with LOCK:
            out = [{'document': self.fs_doc(root, k, d), 'readTime': now_iso()}
                   for k, d in S['docs'].items()
                   if k.split('/')[-2] == coll and
                   all(d['fields'].get(f['field']['fieldPath']) == f['value'] for f in filters)]
        if q.get('limit'):
            out = out[:int(q['limit'])]
        self.send(200, out or [{'readTime': now_iso()}])

    # ── feedback, shares ──

    def feedback(self, path):
        b = self.json_body()
        if path != '/api/feedback' or self.method != 'POST':
            return self.err(404, 'not found')
        if not isinstance(b, dict) or not str(b.get('message') or '').strip():
            return self.err(400, 'Please write a message first.')
        with LOCK:
            S['feedback'].append(dict(b, auth=self.who and self.who['email']))
        self.send(200, {'ok': True})

    def share_api(self, path):
        m = re.match(r'/api/share(?:/([^/]+))?$', path)
        if not m:
            return self.err(404, 'not found')
        sid = m.group(1) and unquote(m.group(1))
        with LOCK:
            if self.method == 'DELETE' and sid:
                if S['shares'].pop(sid, None) is None:
                    return self.err(404, 'That share is already gone.')
                return self.send(200, {'ok': True})
            if self.method == 'POST' and not sid:
                b = self.json_body()
                if not isinstance(b, dict) or not b.get('messages'):
                    return self.err(400, 'There is nothing to share.')
                sid = b.get('id') if b.get('id') in S['shares'] else uuid.uuid4().hex[:10]
                S['shares'][sid] = {'title': b.get('title', ''), 'messages': b['messages'],
                                    'app': b.get('app'), 'auth': self.who and self.who['email']}
                return self.send(200, {'id': sid})
        self.err(405, 'method not allowed')

    def share_page(self, path):
        with LOCK:
            s = S['shares'].get(self.query.get('c', ''))
        if path != '/share' or not s:
            return self.send(404, 'This shared chat does not exist.', 'text/plain; charset=utf-8')
        lines = [s['title'], '']
        for msg in s['messages']:
            lines.append('%s: %s' % (msg.get('role'), msg.get('text', '')))
            if msg.get('images'):
                lines.append('  [%s]' % plural(len(msg['images']), 'image'))
        self.send(200, '\n'.join(lines) + '\n', 'text/plain; charset=utf-8')

    # ── bot hosting, oneWord ──

    def sitehost(self, path):
        if not self.who:
            return self.err(401, 'Sign in first.')
        owner = self.who['email']
        w = re.match(r'/one-sync/word/([^/]+)$', path)
        if w and self.method == 'PUT':
            wid = unquote(w.group(1))
            try:
                doc = json.loads(self.raw)
            except ValueError:
                return self.err(400, 'The document is not JSON.')
            with LOCK:
                S['words'][wid] = {'name': unquote(self.headers.get('X-One-Name') or ''),
                                   'updated': self.headers.get('X-One-Updated'), 'owner': owner, 'doc': doc}
            return self.send(200, {'ok': True, 'id': wid})
        m = re.match(r'/dbhosting/api/bots(?:/([^/]+)(/file|/install)?)?$', path)
        if not m:
            return self.err(404, 'not found')
        bid, action = m.group(1) and unquote(m.group(1)), m.group(2)
        with LOCK:
            if not bid and self.method == 'POST':
                b = self.json_body() or {}
                if not str(b.get('name') or '').strip():
                    return self.err(400, 'A bot needs a name.')
                bid = 'bot-' + uuid.uuid4().hex[:8]
                S['bots'][bid] = {'name': b['name'], 'slots': b.get('slots', 1), 'owner': owner,
                                  'files': {}, 'installed': False}
                return self.send(200, {'id': bid, 'name': b['name']})
            bot = S['bots'].get(bid)
            if not bot or bot['owner'] != owner:
                return self.err(404, 'No such bot.')
            if action == '/file' and self.method == 'PUT' and self.query.get('path'):
                bot['files'][self.query['path']] = self.raw.decode('utf-8', 'replace')
                return self.send(200, {'ok': True})
            if action == '/install' and self.method == 'POST':
                bot['installed'] = True
                return self.send(200, {'ok': True})
        self.err(400, 'Unsupported bot request.')

    # ── avatars, updates, web pages ──

    def avatar(self, path):
        self.send(200, png(path), 'image/png')

    def manifest(self):
        u = S['update'] or {}
        code, name = u.get('versionCode', VERSION[0]), u.get('versionName', VERSION[1])
        return {'versionCode': code, 'versionName': name,
                'url': u.get('url') or 'https://app-host.example/epicai/epicai-%s.apk' % name}

    def app_host(self, path):
        if path == '/epicai/latest.json':
            with LOCK:
                return self.send(200, self.manifest())
        if path.startswith('/epicai/') and path.endswith('.apk'):
            with LOCK:
                S['downloads'] += 1
            return self.send(200, apk(path), 'application/vnd.android.package-archive')
        self.avatar(path)

    def web_page(self, host, path, query):
        url = 'https://%s%s%s' % (host, path, '?' + query if query else '')
        with LOCK:
            html = S['pages'].get(url)
        if html is None:
            html = ('<html><head><title>Page at %s</title></head><body><h1>%s%s</h1><p>This is the '
                    'stand-in page for %s.</p></body></html>' % (host, host, path, url))
        self.send(200, html, 'text/html; charset=utf-8')

    # ── MCP (Streamable HTTP, JSON-RPC) ──

    TOOLS = [{'name': n, 'description': d, 'annotations': {'readOnlyHint': ro}, 'inputSchema': {
        'type': 'object', 'properties': {k: {'type': t} for k, t in args}, 'required': [k for k, _ in args]}}
        for n, d, ro, args in (('add', 'Add two numbers.', True, (('a', 'number'), ('b', 'number'))),
                               ('word_count', 'Count the words in a text.', True, (('text', 'string'),)),
                               ('save_note', 'Save a note on the server.', False, (('text', 'string'),)))]

    def tool(self, name, args):
        """The text a tool answers, and whether it is an error."""
        if name == 'add':
            try:
                total = float(args['a']) + float(args['b'])
            except (KeyError, TypeError, ValueError):
                return 'add needs two numbers, a and b.', True
            return ('%d' % total if total == int(total) else repr(total)), False
        if name == 'word_count':
            return plural(len(str(args.get('text', '')).split()), 'word'), False
        S['notes'].append(str(args.get('text', '')))
        return 'Saved note %d.' % len(S['notes']), False

    def mcp(self):
        if self.method != 'POST':
            return self.send(405, {'error': 'use POST'})
        msg, sid = self.json_body(), self.headers.get('Mcp-Session-Id')
        with LOCK:
            need = S['mcp_token']
            if need and self.headers.get('Authorization') != 'Bearer ' + need:
                return self.send(401, {'error': 'invalid token'})
            if not isinstance(msg, dict) or msg.get('jsonrpc') != '2.0':
                return self.send(400, {'jsonrpc': '2.0', 'id': None,
                                       'error': {'code': -32700, 'message': 'Parse error'}})
            method, rid, params = msg.get('method'), msg.get('id'), msg.get('params') or {}
            S['mcp_calls'].append({'method': method, 'params': params, 'session': sid})
            if method == 'initialize':
                sid = uuid.uuid4().hex
                S['sessions'].add(sid)
                return self.send(200, {'jsonrpc': '2.0', 'id': rid, 'result': {
                    'protocolVersion': params.get('protocolVersion', '2025-03-26'),
                    'capabilities': {'tools': {'listChanged': False}},
                    'serverInfo': {'name': 'epicai-stub-mcp', 'version': '1.0'}}},
                    headers=[('Mcp-Session-Id', sid)])
            if sid not in S['sessions']:
                return self.send(404 if sid else 400, {'jsonrpc': '2.0', 'id': rid, 'error': {
                    'code': -32001, 'message': 'Session not found' if sid else 'Missing session'}})
            if rid is None:
                return self.send(202)
            if method == 'tools/list':
                return self.send(200, {'jsonrpc': '2.0', 'id': rid, 'result': {'tools': self.TOOLS}})
            if method == 'tools/call':
                name = params.get('name')
                if name not in [t['name'] for t in self.TOOLS]:
                    reply = {'jsonrpc': '2.0', 'id': rid, 'error': {'code': -32602,
                                                                     'message': 'Unknown tool: %s' % name}}
                else:
                    text, bad = self.tool(name, params.get('arguments') or {})
                    reply = {'jsonrpc': '2.0', 'id': rid,
                             'result': {'content': [{'type': 'text', 'text': text}], 'isError': bad}}
                # Tool results come as an event stream, the other answers as plain JSON.
                return self.send(200, 'event: message\ndata: %s\n\n' % json.dumps(reply), 'text/event-stream')
            self.send(200, {'jsonrpc': '2.0', 'id': rid,
                            'error': {'code': -32601, 'message': 'Method not found: %s' % method}})


def app_version():
    src = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'java', 'dev',
                       'zenbeno', 'epicai', 'BuildConfig.java')
    try:
        text = open(src, encoding='utf-8').read()
        return [int(re.search(r'VERSION_CODE = (\d+)', text).group(1)),
                re.search(r'VERSION_NAME = "([^"]*)"', text).group(1)]
    except (OSError, AttributeError):
        return [0, '0']


if __name__ == '__main__':
    VERSION[:] = [int(sys.argv[2]), sys.argv[3]] if len(sys.argv) > 3 else app_version()
    reset()
    ThreadingHTTPServer.daemon_threads = True
    srv = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), H)
    print('PORT %d' % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
