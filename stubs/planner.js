// Stand-in for the classroom planner, an outside server that can't be had here. It answers the two
// calls that the app makes (POST {plannerParentEndpoint}/validate and /connect, JSON in and out)
// from the planner accounts in the data file that it is given, and links an account to a Parse user
// for real: it writes that account's Parent record through Parse Server's REST API.
// Usage: node stubs/planner.js ACCOUNTS.json PARSE_CONFIG.json [PORT]
const http = require('http');
const fs = require('fs');

const accounts = JSON.parse(fs.readFileSync(process.argv[2], 'utf8'));
const parseConfig = JSON.parse(fs.readFileSync(process.argv[3], 'utf8'));
const port = Number(process.argv[4] || 8089);
const endpoint = '/api/parent';

class Refusal extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

// The account whose username and password these are: 404 when there is none, 403 when the
// password differs.
function account({ username, password }) {
  const found = accounts.find((a) => a.username === username);
  if (!found) throw new Refusal(404, 'unknown username');
  if (found.password !== password) throw new Refusal(403, 'password does not match');
  return found;
}

async function parse(method, path, body) {
  const response = await fetch(parseConfig.serverURL + path, {
    method,
    headers: {
      'X-Parse-Application-Id': parseConfig.appId,
      'X-Parse-Master-Key': parseConfig.masterKey,
      'Content-Type': 'application/json',
    },
    body: body && JSON.stringify(body),
  });
  const json = await response.json();
  if (!response.ok) throw new Refusal(response.status === 404 ? 404 : 502, json.error);
  return json;
}

// Links the account to the Parse user: its Parent record points at that user and holds the
// account's plannerUserId and childIds, readable and writable by that user alone. An account
// already linked to another Parse user moves only with force.
async function connect(request) {
  const a = account(request);
  const userId = request.parseUserId;
  await parse('GET', '/users/' + encodeURIComponent(userId || '-'));
  const where = encodeURIComponent(JSON.stringify({ plannerUserId: a.plannerUserId }));
  const [linked] = (await parse('GET', '/classes/Parent?where=' + where)).results;
  if (linked && linked.user.objectId !== userId && request.force !== '1') {
    throw new Refusal(409, 'account linked to another user');
  }
  const parent = {
    user: { __type: 'Pointer', className: '_User', objectId: userId },
    plannerUserId: a.plannerUserId,
    childIds: a.childIds,
    ACL: { [userId]: { read: true, write: true } },
  };
  await (linked ? parse('PUT', '/classes/Parent/' + linked.objectId, parent) : parse('POST', '/classes/Parent', parent));
  return { status: 'connected', plannerUserId: a.plannerUserId };
}

const routes = {
  [endpoint + '/validate']: async (request) => ({ status: 'valid', plannerUserId: account(request).plannerUserId }),
  [endpoint + '/connect']: connect,
};

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => (body += chunk));
  req.on('end', async () => {
    let status = 200;
    let answer;
    try {
      const route = req.method === 'POST' && routes[req.url];
      if (!route) throw new Refusal(404, 'no such call');
      answer = await route(JSON.parse(body || '{}'));
    } catch (e) {
      status = e.status || 400;
      answer = { error: e.message };
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
}).listen(port, 'localhost');
