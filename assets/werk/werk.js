/* Stand-in for the chat engine, which cannot be had here: it defines window.__momusWerk with
   einrichten and anfrage, reports werk:bereit through the app's MomusWerk interface, and answers
   each request type the app sends from its own state. It holds no chat; keys and pakets are
   random stand-ins, not cryptography. */
"use strict";
(function () {
  const zustand = { einstellung: null, merkmal: null, geraet: null, koppelSchluessel: null, sicherung: null, pusher: null };

  function zufall(laenge) {
    const b = new Uint8Array(laenge);
    crypto.getRandomValues(b);
    return btoa(String.fromCharCode.apply(null, b)).replace(/\+/g, "-").replace(/\//g, "_").replace(/=+$/, "");
  }

  function melden(art, daten) {
    MomusWerk.melden(art, JSON.stringify(daten));
  }

  const anfragen = {
    fortsetzen(merkmal) {
      zustand.merkmal = merkmal;
      zustand.geraet = zustand.geraet || zufall(6).toUpperCase();
      const ich = "@momus-" + String(merkmal).slice(0, 8).toLowerCase() + ":homeserver.example";
      melden("chat:bereit", { mxid: ich, geraet: zustand.geraet });
      return { geraet: zustand.geraet };
    },
    abmelden() {
      zustand.merkmal = null;
      zustand.pusher = null;
      return { ok: true };
    },
    koppelnStart() {
      zustand.koppelSchluessel = zufall(32);
      return { oeffentlich: zustand.koppelSchluessel };
    },
    koppelnPaket(oeffentlich) {
      if (!zustand.merkmal) throw new Error("Nicht angemeldet.");
      return { paket: btoa(JSON.stringify({ fuer: oeffentlich, sicherung: zustand.sicherung || zustand.einstellung.schluessel })) };
    },
    koppelnAnnehmen(paket) {
      const inhalt = JSON.parse(atob(paket));
      if (inhalt.fuer !== zustand.koppelSchluessel) throw new Error("Das Paket ist nicht für dieses Gerät.");
      zustand.sicherung = inhalt.sicherung;
      zustand.koppelSchluessel = null;
      melden("chat:sicherung", { schluessel: inhalt.sicherung });
      return { ok: true };
    },
    eisServer() {
      return [{ urls: ["stun:" + new URL(zustand.einstellung.homeserver).hostname + ":3478"] }];
    },
    pusherSetzen(eintrag) {
      if (!zustand.merkmal) throw new Error("Nicht angemeldet.");
      zustand.pusher = eintrag.pushkey === null ? null : eintrag;
      return { ok: true };
    },
    async anhangHolen(raumId, ereignisId) {
      const antwort = await fetch("/ablage/" + encodeURIComponent(ereignisId), { method: "HEAD" });
      if (!antwort.ok) return { ok: false, fehler: "Der Anhang ist nicht da." };
      return { ok: true, adresse: "/ablage/" + ereignisId };
    }
  };

  window.__momusWerk = {
    einrichten(einstellung) {
      zustand.einstellung = einstellung;
      zustand.sicherung = einstellung.sicherung;
      melden("werk:bereit", {});
    },
    async anfrage(n, art, angaben) {
      let antwort;
      try {
        if (!Object.prototype.hasOwnProperty.call(anfragen, art)) throw new Error("Unbekannte Anfrage: " + art);
        antwort = { erledigt: true, wert: await anfragen[art].apply(null, angaben) };
      } catch (fehler) {
        antwort = { erledigt: false, fehler: fehler.message };
      }
      MomusWerk.antwort(n, JSON.stringify(antwort));
    }
  };
})();
