// STAND-IN, not the real service: a small server in place of the WeChat cloud development HTTP API
// (access token, database, cloud functions, file storage) and of the SMS gateway, for runs and tests on
// this machine. Collections and files live in memory; the database calls evaluate the query strings the
// program sends (db.collection(...)... with _ = db.command and $ = the aggregate operators), and mingo
// does the matching, sorting and pipelines. The five cloud functions the program calls are computed from
// the register, sign and activity collections. The SMS gateway keeps each message; GET /sms/messages lists them.
'use strict';
const http = require('http');
const vm = require('vm');
const crypto = require('crypto');
const busboy = require('busboy');
const mingo = require('mingo');

const PORT = Number(process.env.PORT) || 8900;
const HOST = process.env.HOST || '127.0.0.1';
const APPID = process.env.WX_APPID || 'jsz-appid';
const SECRET = process.env.WX_SECRET || 'jsz-secret';
const BASE = 'http://' + HOST + ':' + PORT;

const collections = {};
const files = {};
const uploads = {};
const tokens = new Set();
const messages = [];

const col = (name) => (collections[name] = collections[name] || []);
const newId = () => crypto.randomBytes(16).toString('hex');

// values built inside the query's sandbox become plain values of this realm
function plain(v) {
  if (Array.isArray(v)) return v.map(plain);
  if (v === null || typeof v !== 'object' || v instanceof Cmd || v instanceof RegExp) return v;
  return Object.fromEntries(Object.entries(v).map(([k, x]) => [k, plain(x)]));
}

// db.command: a comparison on a field, or a logical operator over commands or where objects
class Cmd {
  constructor(op, args) { this.op = op; this.args = args; }
  and(...c) { return new Cmd('and', [this, ...c.flat().map(plain)]); }
  or(...c) { return new Cmd('or', [this, ...c.flat().map(plain)]); }
}
const OPS = { eq: '$eq', neq: '$ne', gt: '$gt', gte: '$gte', lt: '$lt', lte: '$lte', in: '$in', nin: '$nin' };
const _ = {};
Object.keys(OPS).forEach((op) => { _[op] = (v) => new Cmd(op, [plain(v)]); });
['and', 'or', 'nor'].forEach((op) => { _[op] = (...a) => new Cmd(op, a.flat().map(plain)); });

function toQuery(w) {
  if (w instanceof Cmd) return { ['$' + w.op]: w.args.map(toQuery) };
  const q = {};
  const more = [];
  for (const [k, v] of Object.entries(w || {})) {
    if (v instanceof Cmd) more.push(fieldQuery(k, v));
    else q[k] = v;
  }
  return more.length ? { $and: [q, ...more] } : q;
}

function fieldQuery(k, c) {
  if (OPS[c.op]) return { [k]: { [OPS[c.op]]: c.args[0] } };
  return { ['$' + c.op]: c.args.map((a) => (a instanceof Cmd ? fieldQuery(k, a) : { [k]: a })) };
}

// db.collection(name): chained like the cloud SDK, ended by get, count, add, update, remove or aggregate().end()
class Ref {
  constructor(name) { Object.assign(this, { name, q: {}, sorts: {}, offset: 0, max: 10 }); }
  doc(id) { this.id = id; return this; }
  where(w) { this.q = toQuery(plain(w)); return this; }
  field(p) { this.projection = plain(p); return this; }
  orderBy(f, dir) { this.sorts[f] = dir === 'desc' ? -1 : 1; return this; }
  skip(n) { this.offset = n; return this; }
  limit(n) { this.max = Math.min(n, 1000); return this; }
  matches() {
    return mingo.find(col(this.name), this.id === undefined ? this.q : { $and: [this.q, { _id: this.id }] }).all();
  }
  get() {
    const all = this.matches();
    let cursor = mingo.find(all, {});
    if (Object.keys(this.sorts).length) cursor = cursor.sort(this.sorts);
    let docs = cursor.skip(this.offset).limit(this.max).all();
    if (this.projection) docs = mingo.find(docs, {}, this.projection).all();
    return { pager: { Offset: this.offset, Limit: this.max, Total: all.length }, data: docs.map((d) => JSON.stringify(d)) };
  }
  count() { return { count: this.matches().length }; }
  add({ data }) {
    const id_list = [].concat(data).map((d) => {
      const doc = Object.assign({ _id: newId() }, plain(d));
      col(this.name).push(doc);
      return doc._id;
    });
    return { id_list };
  }
  update({ data }) {
    const docs = this.matches();
    docs.forEach((d) => Object.assign(d, plain(data), { _id: d._id }));
    return { matched: docs.length, modified: docs.length, id: this.id || '' };
  }
  remove() {
    const gone = new Set(this.matches());
    collections[this.name] = col(this.name).filter((d) => !gone.has(d));
    return { deleted: gone.size };
  }
  aggregate() { return new Pipeline(this.name); }
}

class Pipeline {
  constructor(name) { this.name = name; this.stages = []; }
  match(w) { this.stages.push({ $match: toQuery(plain(w)) }); return this; }
  // as the cloud does, a pipeline with no limit stage answers at most 20 results
  end() {
    const stages = this.stages.some((s) => s.$limit !== undefined) ? this.stages : [...this.stages, { $limit: 20 }];
    return { data: mingo.aggregate(col(this.name), stages, { collectionResolver: col }).map((d) => JSON.stringify(d)) };
  }
}
['lookup', 'addFields', 'project', 'sort', 'skip', 'limit', 'group', 'unwind', 'count', 'replaceRoot'].forEach((stage) => {
  Pipeline.prototype[stage] = function (arg) { this.stages.push({ ['$' + stage]: plain(arg) }); return this; };
});

// $.name(x) is the aggregate operator { $name: x }
const $ = new Proxy({}, { get: (t, op) => (...a) => ({ ['$' + op]: plain(a.length === 1 ? a[0] : a) }) });

const db = {
  collection: (name) => new Ref(name),
  command: _,
  RegExp: ({ regexp, options }) => new RegExp(regexp, options),
  Geo: { Point: function (lng, lat) { return { type: 'Point', coordinates: [lng, lat] }; } },
};

function runQuery(query) {
  return vm.runInNewContext(query, { db, _, $ }, { timeout: 2000 });
}

// the activities asked for: one id, or the ids sent as activity_tag
const activityIds = (e) => (e.activity_id ? [e.activity_id] : e.activity_tag || []);

const cloudFunctions = {
  // registrations of an activity, by union
  getBmInfo(e) {
    const list = mingo.aggregate(col('register'), [
      { $match: { activity_id: e.activity_id } },
      { $group: { _id: '$unionid', unionname: { $first: '$unionname' }, num: { $sum: 1 } } },
      { $sort: { num: -1, _id: 1 } },
      { $project: { _id: 0, unionid: '$_id', unionname: 1, num: 1 } },
    ]);
    return { list, total: list.reduce((n, u) => n + u.num, 0) };
  },
  // users ranked by their sign-ins over all activities
  rankAll() {
    return {
      list: mingo.aggregate(col('sign'), [
        { $group: { _id: '$loginname', username: { $first: '$username' }, unitname: { $first: '$unitname' }, unionname: { $first: '$unionname' }, num: { $sum: 1 } } },
        { $sort: { num: -1, _id: 1 } },
        { $project: { _id: 0, loginname: '$_id', username: 1, unitname: 1, unionname: 1, num: 1 } },
      ]),
    };
  },
  // per union: registered users and users who signed in
  getRegisterInfo(e) {
    const ids = { $in: activityIds(e) };
    return (e.unions || []).map((u) => ({
      unionid: u.id,
      unionname: u.unionname,
      reg_num: mingo.find(col('register'), { activity_id: ids, unionid: u.id }).all().length,
      sign_num: new Set(mingo.find(col('sign'), { activity_id: ids, unionid: u.id }).all().map((s) => s.loginname)).size,
    }));
  },
  // the users of a union who signed in, with their number of sign-ins
  getSignUsers(e) {
    return mingo.aggregate(col('sign'), [
      { $match: { activity_id: { $in: activityIds(e) }, unionid: e.unionid } },
      { $group: { _id: '$loginname', data: { $first: '$$ROOT' }, sign_size: { $sum: 1 } } },
      { $replaceRoot: { newRoot: { $mergeObjects: ['$data', { sign_size: '$sign_size' }] } } },
    ]);
  },
  // every user who signed in, per activity, with the number of sign-ins and the first record
  getSignUserAll(e) {
    return mingo.aggregate(col('sign'), [
      { $match: { activity_id: { $in: activityIds(e) } } },
      { $group: { _id: { activity_id: '$activity_id', loginname: '$loginname' }, num: { $sum: 1 }, data: { $first: '$$ROOT' } } },
    ]);
  },
};

const DATABASE = ['databasequery', 'databaseadd', 'databaseupdate', 'databasedelete', 'databaseaggregate', 'databasecount'];

function send(res, status, body, type) {
  res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8' });
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c)).on('end', () => resolve(Buffer.concat(chunks).toString('utf8'))).on('error', reject);
  });
}

function receiveUpload(req, res) {
  const fields = {};
  let data = null;
  let type = 'application/octet-stream';
  const bb = busboy({ headers: req.headers });
  bb.on('field', (name, value) => { fields[name] = value; });
  bb.on('file', (name, stream, info) => {
    const chunks = [];
    type = info.mimeType;
    stream.on('data', (c) => chunks.push(c)).on('end', () => { data = Buffer.concat(chunks); });
  });
  bb.on('close', () => {
    if (data === null || uploads[fields.Signature] !== fields.key) return send(res, 403, 'AccessDenied', 'text/plain');
    delete uploads[fields.Signature];
    files[fields.key] = { data, type };
    send(res, 204, '');
  });
  req.pipe(bb);
}

async function handle(req, res) {
  const url = new URL(req.url, BASE);
  const path = url.pathname;
  if (req.method === 'POST' && path === '/cos/upload') return receiveUpload(req, res);
  if (req.method === 'GET' && path.startsWith('/files/')) {
    const file = files[decodeURIComponent(path.slice('/files/'.length))];
    return file ? send(res, 200, file.data, file.type) : send(res, 404, 'NoSuchKey', 'text/plain');
  }
  if (path === '/sms/messages') return send(res, 200, messages.filter((m) => !url.searchParams.get('loginName') || m.loginName === url.searchParams.get('loginName')));

  const text = await readBody(req);
  const body = text ? JSON.parse(text) : {};
  if (path === '/sms/send') {
    if (!body.loginName || !body.text) return send(res, 400, { code: 1, msg: 'loginName and text required' });
    messages.push({ loginName: body.loginName, text: body.text, time: Date.now() });
    return send(res, 200, { code: 0, msg: 'ok' });
  }
  if (path === '/cgi-bin/token') {
    if (url.searchParams.get('appid') !== APPID || url.searchParams.get('secret') !== SECRET) return send(res, 200, { errcode: 40013, errmsg: 'invalid appid' });
    const token = newId();
    tokens.add(token);
    return send(res, 200, { access_token: token, expires_in: 7200 });
  }
  if (!tokens.has(url.searchParams.get('access_token'))) {
    return send(res, 200, { errcode: 40001, errmsg: 'invalid credential, access_token is invalid or not latest' });
  }
  const api = path.replace(/^\/tcb\//, '');
  try {
    if (DATABASE.includes(api)) return send(res, 200, Object.assign({ errcode: 0, errmsg: 'ok' }, runQuery(body.query)));
    if (api === 'invokecloudfunction') {
      const fn = cloudFunctions[url.searchParams.get('name')];
      if (!fn) return send(res, 200, { errcode: -501000, errmsg: 'function not found' });
      return send(res, 200, { errcode: 0, errmsg: 'ok', resp_data: JSON.stringify(fn(body)) });
    }
    if (api === 'uploadfile') {
      const authorization = newId();
      uploads[authorization] = body.path;
      return send(res, 200, { errcode: 0, errmsg: 'ok', url: BASE + '/cos/upload', token: newId(), authorization, file_id: 'cloud://' + body.env + '/' + body.path, cos_file_id: newId() });
    }
    if (api === 'batchdownloadfile') {
      const file_list = body.file_list.map(({ fileid }) => {
        const key = String(fileid).replace(/^cloud:\/\/[^/]+\//, '');
        return files[key]
          ? { fileid, download_url: BASE + '/files/' + encodeURI(key), status: 0, errmsg: 'ok' }
          : { fileid, download_url: '', status: -1, errmsg: 'file not exist' };
      });
      return send(res, 200, { errcode: 0, errmsg: 'ok', file_list });
    }
  } catch (e) {
    return send(res, 200, { errcode: -1, errmsg: String(e.message || e) });
  }
  send(res, 404, { errcode: 404, errmsg: 'not found' });
}

http.createServer((req, res) => handle(req, res).catch((e) => send(res, 500, { errcode: -1, errmsg: String(e) })))
  .listen(PORT, HOST, () => console.log('WeChat cloud and SMS stand-in on ' + BASE));
