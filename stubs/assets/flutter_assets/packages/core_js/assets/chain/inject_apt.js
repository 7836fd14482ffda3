/* Stand-in for the core_js package's inject_apt.js (another package of the app). */
window.bk_stub_apt = true;
