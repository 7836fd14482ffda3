// Stand-in for the app's assets/json/config.js (release build).
{"config":"release"}//release or dev
