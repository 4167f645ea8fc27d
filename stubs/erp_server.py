#!/usr/bin/env python3
# A small working stand-in for the ERP server the GenEmpties app talks to (the real one can't be had).
# Serves POST /api/<Method> (JSON in, JSON out, the calls of genesis_core ERPConnection: sign-in/out, lookups, debtor and
# stock searches, SaveDocument, GetFULLDocument) from the seed data, keeping saved documents in memory
# while it runs, and GET /images/<name> from stubs/images/.
# Run: python3 stubs/erp_server.py PORT [seed.json]   (binds 127.0.0.1 only; seed: stubs/erp_seed.json;
# PORT 0 takes a free port, printed on the first line of output)
import datetime, json, mimetypes, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
DOCS, COUNTERS, SIGNED_IN, SIGN_OUTS = {}, {}, {}, []
NAMES = {'companies': 'Company', 'branches': 'Branch', 'warehouses': 'Warehouse', 'reps': 'Sales Rep.',
         'tills': 'Till', 'debtors': 'Debtor', 'stock': 'Product'}
SEED = {}


class Err(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def find(table, key, value):
    """The seed record whose key equals value (case-insensitive), else E-NOTFOUND."""
    value = str(value or '').strip()
    for rec in SEED[table]:
        if rec[key].upper() == value.upper():
            return rec
    raise Err('E-NOTFOUND', '%s[%s] Record Was Not Found!!' % (NAMES[table], value))


def user_of(req):
    code = str(req.get('usercode') or '').strip().upper()
    return next((u for u in SEED['users'] if u['USERCODE'].upper() == code), None)


def sign_in(req):
    user = user_of(req)
    if user is None or user['PASSWORD'] != req.get('password'):
        raise Err('E-LOGIN', 'Invalid user code or password!!')
    with LOCK:
        SIGNED_IN[(user['USERCODE'], req.get('appid', ''))] = datetime.datetime.now().isoformat()
    return {'user': {k: v for k, v in user.items() if k != 'PASSWORD'}, 'company': find('companies', 'CO', user['CO']),
            'branch': find('branches', 'Branch', user['BRANCH']), 'image_url': '/images/main_360.png'}


def sign_out(req):
    user = user_of(req)
    if user is None:
        raise Err('E-NOTFOUND', 'User[%s] Record Was Not Found!!' % req.get('usercode', ''))
    with LOCK:
        SIGNED_IN.pop((user['USERCODE'], req.get('appid', '')), None)
        SIGN_OUTS.append((user['USERCODE'], req.get('appid', ''), datetime.datetime.now().isoformat()))
    return {'message': 'Signed out'}


def stock(item, link=None):
    """An item as StkMaster; through a link, the pack of link['Units'] items at the pack's prices."""
    out = {k: v for k, v in item.items() if k != 'Links'}
    out.update(LinkCode='', MiscGP=0)
    if link:
        out.update(LinkCode=link['LinkCode'], Units=link['Units'], Barcode=link.get('Barcode', item['Barcode']),
                   Description1=link.get('Description1', item['Description1']))
        for k in ('Incl', 'Excl', 'CostIncl', 'CostExcl'):
            out[k] = round(item[k] * link['Units'], 2)
    return out


def search_stock(req):
    word = str(req.get('word') or '').strip().upper()
    exact = []
    for it in SEED['stock'] if word else []:
        if word in (it['StockCode'].upper(), it['Barcode']):
            exact.append(stock(it))
        exact += [stock(it, ln) for ln in it.get('Links', []) if word in (ln['LinkCode'].upper(), ln.get('Barcode'))]
    if exact:
        return {'stock': exact}
    return {'stock': [stock(it) for it in SEED['stock'] if all(w in it['Description1'].upper() for w in word.split())]}


def search_debtors(req):
    word = str(req.get('word') or '').strip().upper()
    return {'debtors': [d for d in SEED['debtors'] if word in d['Account'].upper() or word in d['Name'].upper()]}


def save_document(req):
    h, lines = req.get('header') or {}, req.get('lines') or []
    if not lines:
        raise Err('E-EMPTY', 'The trolley is empty, nothing to save!!')
    txtp = str(h.get('TXTP') or '').strip().upper()
    if not txtp:
        raise Err('E-TXTP', 'No document type (TXTP) given!!')
    branch, till = find('branches', 'Branch', h.get('BRANCH')), find('tills', 'TILLNO', h.get('TILLNO'))
    wh, rep = find('warehouses', 'WH', h.get('WH')), find('reps', 'RepCode', h.get('REPCODE'))
    account, name = str(h.get('ACCOUNT') or '').strip(), h.get('NAME') or ''
    if account:
        debtor = find('debtors', 'Account', account)
        if debtor['Status'] != 'O':
            raise Err('E-STATUS', 'Debtor[%s] is not open (status %s)!!' % (account, debtor['Status']))
        account, name = debtor['Account'], name or debtor['Name']
    details = []
    for ln in lines:
        item = find('stock', 'StockCode', ln.get('StockCode'))
        qty, price, rate = float(ln.get('Quantity') or 0), float(ln.get('Price') or 0), float(ln.get('VATRate') or 0)
        if qty <= 0:
            raise Err('E-QTY', 'Quantity of [%s] must be above 0!!' % item['StockCode'])
        incl = round(price * qty - float(ln.get('LineDiscount') or 0), 2)
        vat = round(incl * rate / (100 + rate), 2)
        details.append({'STOCKCODE': item['StockCode'], 'LINKCODE': ln.get('LinkCode') or '',
                        'BARCODE': ln.get('Barcode') or item['Barcode'], 'DESCRIPTION1': ln.get('Description1') or item['Description1'],
                        'QTY': qty, 'PRICE': price, 'VATRATE': rate, 'LINEVAT': vat, 'LINETOTALEXCL': round(incl - vat, 2),
                        'LINETOTALINCL': incl})
    now = datetime.datetime.now()
    header = {'TXTP': txtp, 'CO': branch['CO'], 'BRANCH': branch['Branch'], 'ACCOUNT': account, 'NAME': name,
              'REFERENCE': h.get('REFERENCE') or '', 'TILLNO': till['TILLNO'], 'WH': wh['WH'], 'REPCODE': rep['RepCode'],
              'TRANDATE': now.strftime('%Y-%m-%d'), 'TRANTIME': now.strftime('%H:%M:%S'), 'UFIELD4': ''}
    for total, key in (('TOTALINCL', 'LINETOTALINCL'), ('TOTALVAT', 'LINEVAT'), ('TOTALEXCL', 'LINETOTALEXCL')):
        header[total] = round(sum(d[key] for d in details), 2)
    vouchers = []
    with LOCK:
        COUNTERS[txtp] = COUNTERS.get(txtp, 0) + 1
        header['DOCNO'] = '%s%06d' % (txtp, COUNTERS[txtp])
        if str(h.get('EMPTIESTILL') or '').upper() == 'Y':
            COUNTERS['voucher'] = COUNTERS.get('voucher', 0) + 1
            header['UFIELD4'] = 'RV%06d' % COUNTERS['voucher']
            vouchers.append({'VOUCHERNO': header['UFIELD4'], 'DOCNO': header['DOCNO'], 'ACCOUNT': account,
                             'ISSUEDATE': header['TRANDATE'], 'AMOUNT': header['TOTALINCL']})
        doc = {'header': header, 'details': details, 'journals': [], 'payments': req.get('payments') or [],
               'vouchers': vouchers, 'till': [till]}
        DOCS[(txtp, header['DOCNO'])] = doc
    return dict({k: v for k, v in doc.items() if k != 'till'}, message='Document %s saved' % header['DOCNO'])


def get_full_document(req):
    key = (str(req.get('txtp') or '').strip().upper(), str(req.get('docno') or '').strip().upper())
    with LOCK:
        if key not in DOCS:
            raise Err('E-NOTFOUND', 'Document[%s %s] Record Was Not Found!!' % key)
        return DOCS[key]


METHODS = {
    'Ping': lambda r: {'message': 'pong'},
    'SignIn': sign_in, 'SignOut': sign_out,
    'GetCompany': lambda r: {'company': find('companies', 'CO', r.get('co'))},
    'GetBranch': lambda r: {'branch': find('branches', 'Branch', r.get('branch'))},
    'GetDebtor': lambda r: {'debtor': find('debtors', 'Account', r.get('account'))},
    'GetPOSTill': lambda r: {'till': find('tills', 'TILLNO', r.get('tillno'))},
    'GetWH': lambda r: {'wh': find('warehouses', 'WH', r.get('wh'))},
    'GetSaleReps': lambda r: {'reps': SEED['reps']},
    'SearchDebtors': search_debtors, 'SearchStock': search_stock,
    'SaveDocument': save_document, 'GetFULLDocument': get_full_document,
}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body, ctype='application/json; charset=utf-8'):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if not self.path.startswith('/api/'):
            return self.reply(404, b'Not Found', 'text/plain')
        method = self.path[5:].split('?')[0]
        data = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        ans = {'code': '0', 'message': 'Done'}
        try:
            db = self.headers.get('X-Database', '').strip()
            if db.upper() != SEED['database'].upper():
                raise Err('E-DB', 'Database[%s] is not served here!!' % db)
            if method not in METHODS:
                raise Err('E-METHOD', 'Unknown method[%s]!!' % method)
            try:
                req = json.loads(data or b'{}')
            except ValueError:
                raise Err('E-JSON', 'The request body is not JSON!!')
            if not isinstance(req, dict):
                raise Err('E-JSON', 'The request body is not a JSON object!!')
            ans.update(METHODS[method](req))
        except Err as e:
            ans = {'code': e.code, 'message': str(e)}
        except Exception as e:
            ans = {'code': 'E-SERVER', 'message': '%s: %s' % (type(e).__name__, e)}
        self.reply(200, json.dumps(ans).encode('utf-8'))

    def do_GET(self):
        path = os.path.join(HERE, 'images', os.path.basename(self.path.split('?')[0]))
        if not self.path.startswith('/images/') or not os.path.isfile(path):
            return self.reply(404, b'Not Found', 'text/plain')
        with open(path, 'rb') as f:
            self.reply(200, f.read(), mimetypes.guess_type(path)[0] or 'application/octet-stream')


if __name__ == '__main__':
    if len(sys.argv) < 2:
        sys.exit('usage: python3 stubs/erp_server.py PORT [seed.json]')
    with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, 'erp_seed.json'), encoding='utf-8') as f:
        SEED = json.load(f)
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('ERP stand-in for database %s on http://127.0.0.1:%d' % (SEED['database'], server.server_port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
