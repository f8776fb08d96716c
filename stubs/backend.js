// Stand-in for the app's backend and update server on 127.0.0.1:$PORT (8787), data in memory.
// POST /alerts {token,title,body,link} adds a lead alert; GET /calls?token= lists synced calls.
const http = require('http'), fs = require('fs'), path = require('path');
const alerts = [], calls = [];
const rpc = {
  device_lead_alerts: (b) => alerts.filter((a) => a.token === b.p_token && a.at > Date.parse(b.p_since))
    .map(({ title, body, link }) => ({ title, body, link })),
  device_sync_calls: (b) => b.p_calls.map((c) => calls.push({ token: b.p_token, ...c })).length,
};
http.createServer((req, res) => {
  let data = '';
  req.on('data', (d) => (data += d));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost'), fn = url.pathname.match(/^\/rpc\/(\w+)$/);
    const send = (code, body) => res.writeHead(code, { 'Content-Type': 'application/json' }).end(JSON.stringify(body));
    try {
      if (fn && rpc[fn[1]]) return send(200, rpc[fn[1]](JSON.parse(data)));
      if (url.pathname === '/alerts') return send(201, alerts.push({ ...JSON.parse(data), at: Date.now() }));
      if (url.pathname === '/calls') return send(200, calls.filter((c) => c.token === url.searchParams.get('token')));
      res.end(fs.readFileSync(path.join(__dirname, path.basename(url.pathname))));
    } catch (e) {
      send(e.code === 'ENOENT' ? 404 : 400, { error: e.message });
    }
  });
}).listen(process.env.PORT || 8787, '127.0.0.1');
