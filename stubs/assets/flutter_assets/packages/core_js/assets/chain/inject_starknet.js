/* Stand-in for the core_js package's inject_starknet.js (another package of the app). */
window.bk_stub_starknet = true;
