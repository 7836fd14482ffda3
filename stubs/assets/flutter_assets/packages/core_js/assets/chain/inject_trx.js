/* Stand-in for the core_js package's inject_trx.js (another package of the app). */
window.bk_stub_trx = true;
