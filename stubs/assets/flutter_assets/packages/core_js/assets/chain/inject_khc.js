/* Stand-in for the core_js package's inject_khc.js (another package of the app). */
window.bk_stub_khc = true;
