/* Stand-in for the core_js package's inject_all.js (another package of the app). */
window.bk_stub_all = true;
