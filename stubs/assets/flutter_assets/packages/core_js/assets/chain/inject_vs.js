/* Stand-in for the core_js package's inject_vs.js (another package of the app). */
window.bk_stub_vs = true;
