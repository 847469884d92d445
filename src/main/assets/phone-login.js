/*
 * Phone-login probe for the official sign-in page. The app runs it at document start and again on
 * each probe, calling it with the official origin: (this function)("https://..."). It acts only on
 * that origin and defines window.__phoneProbe once per document:
 *   poll()          starts an identity check when a token has appeared;
 *   snapshot()      {phase, covered, hasToken, exhausted, checking, documentId, events};
 *   checkIdentity() asks /api/v0/users/current whether the stored token is signed in;
 *   exportSession() {userToken} (the stored value as it is), or null without a token.
 * events are the page's own sign-in calls and the identity checks, each with an increasing seq.
 */
(function (origin) {
  if (location.origin !== origin || window.__phoneProbe) return;
  var pageFetch = window.fetch;
  var documentId = Date.now();
  var state = { phase: 'idle', checking: false, failures: 0, lastCheck: 0, seq: 0, events: [] };

  function token() {
    try { return localStorage.getItem('userToken'); } catch (e) { return null; }
  }

  function record(stage, status, code, bizCode, accepted) {
    state.events.push({ seq: ++state.seq, stage: stage, status: status, code: code, bizCode: bizCode, accepted: accepted });
    if (state.events.length > 20) state.events.shift();
  }

  function envelope(response) {
    return response.json().then(function (body) {
      var data = (body && body.data) || {};
      return {
        status: response.status,
        code: body && typeof body.code === 'number' ? body.code : -1,
        bizCode: typeof data.biz_code === 'number' ? data.biz_code : -1,
        bizData: data.biz_data
      };
    }, function () {
      return { status: response.status, code: -1, bizCode: -1, bizData: null };
    });
  }

  // Watches the page's own SMS and login calls without changing them.
  if (pageFetch) {
    window.fetch = function (input) {
      var url = String((input && input.url) || input);
      var result = pageFetch.apply(this, arguments);
      var stage = /sms/i.test(url) ? 'sms' : /login/i.test(url) ? 'login' : null;
      if (stage) {
        result.then(function (response) {
          return envelope(response.clone()).then(function (r) {
            var ok = r.status === 200 && r.code === 0 && r.bizCode === 0;
            record(stage, r.status, r.code, r.bizCode, ok);
            if (stage === 'login') state.phase = ok ? 'login_submitted' : 'login_failed';
          });
        }).catch(function () {});
      }
      return result;
    };
  }

  function finish(ok) {
    state.checking = false;
    if (ok) {
      state.phase = 'authenticated';
      state.failures = 0;
    } else {
      state.failures++;
      state.phase = 'identity_failed';
    }
  }

  function checkIdentity() {
    var stored = token();
    if (state.checking || !stored || !pageFetch) return;
    var value = stored;
    try {
      var parsed = JSON.parse(stored);
      value = typeof parsed === 'string' ? parsed : (parsed && parsed.value) || stored;
    } catch (e) {}
    state.checking = true;
    state.lastCheck = Date.now();
    state.phase = 'verifying';
    pageFetch.call(window, origin + '/api/v0/users/current', {
      credentials: 'same-origin',
      headers: { Authorization: 'Bearer ' + value }
    }).then(envelope).then(function (r) {
      var ok = r.status === 200 && r.code === 0 && r.bizCode === 0 && !!r.bizData;
      record('identity', r.status, r.code, r.bizCode, ok);
      finish(ok);
    }, function () {
      record('identity_network_error', 0, -1, -1, false);
      finish(false);
    });
  }

  window.__phoneProbe = {
    poll: function () {
      if (state.phase !== 'authenticated' && state.failures < 3 && Date.now() - state.lastCheck > 1500) checkIdentity();
    },
    snapshot: function () {
      return {
        phase: state.phase,
        covered: state.checking,
        hasToken: !!token(),
        exhausted: state.failures >= 3,
        checking: state.checking,
        documentId: documentId,
        events: state.events.slice()
      };
    },
    checkIdentity: checkIdentity,
    exportSession: function () {
      var stored = token();
      return stored ? { userToken: stored } : null;
    }
  };
})
