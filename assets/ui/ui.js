/* The page's end of the device bridge: takes the port that the app hands over as "momus-port",
   reports the page as loaded, sends any command with its arguments and logs every reply and
   pushed message. */
"use strict";
let port = null;
let nummer = 0;
const protokoll = document.getElementById("protokoll");

function schreibe(text) {
  protokoll.textContent = text + "\n" + protokoll.textContent;
}

function senden(k, a) {
  if (!port) return schreibe("Noch keine Verbindung zur App.");
  const n = ++nummer;
  schreibe("> " + n + " " + k + " " + JSON.stringify(a));
  port.postMessage(JSON.stringify({ n: n, k: k, a: a }));
}

window.addEventListener("message", (e) => {
  if (e.data !== "momus-port" || !e.ports.length) return;
  port = e.ports[0];
  port.onmessage = (m) => {
    const daten = JSON.parse(m.data);
    if ("n" in daten) schreibe("< " + daten.n + " " + JSON.stringify(daten.e));
    else {
      schreibe("! " + daten.m + " " + JSON.stringify(daten.d));
      if (daten.m === "fenster:raender") document.body.style.setProperty("--oben", daten.d.oben + "px");
    }
  };
  senden("geraet:geladen", []);
});

document.getElementById("auftrag").addEventListener("submit", (e) => {
  e.preventDefault();
  let a;
  try {
    a = JSON.parse(document.getElementById("a").value || "[]");
  } catch (fehler) {
    return schreibe("Die Angaben sind kein JSON: " + fehler.message);
  }
  senden(document.getElementById("k").value.trim(), Array.isArray(a) ? a : [a]);
});
