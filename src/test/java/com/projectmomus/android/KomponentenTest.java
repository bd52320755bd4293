/*
 * The component helpers that nothing in the app calls: ActionTask kinds 0 to 6, PushRequestTask
 * kind 0 and the two preference coroutines.
 */
package com.projectmomus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.StrictMode;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import app.completion.TaskCallback;
import app.component.ActionTask;
import app.component.DeferredHolder;
import app.component.ListCollector;
import app.concurrent.FutureResult;
import app.concurrent.ThreadTask;
import app.future.AbstractResultFuture;
import app.prefs.CopyPreferencesCoroutineKt;
import app.prefs.PreferenceUpdateCoroutineKt;
import app.remote.PushKeys;
import app.remote.PushRequestTask;
import app.support.Priority;
import app.tasks.ResultSetter;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Builds each helper directly, runs it once through run() or invoke(), and asserts on the public
 * fields it changed, so no component is reached through the app itself. ActionTask picks its
 * behaviour from the kind number passed first, and the remaining arguments must match that kind: a
 * holder, a collector, a callable with a ResultSetter, a TaskResult with a TaskCallback, or a job
 * service. The only shared state is FERTIG, a continuation that ignores any resumption. Because
 * none of the lambdas suspend, each coroutine helper hands back its result as its direct return
 * value. Robolectric supplies the Android classes, the main looper and the service and installer
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class KomponentenTest {

    @Test
    public void einHalterNimmtNurEinenAnbieter() {
        DeferredHolder halter = new DeferredHolder(new Priority());
        // Kind 0 passes the provider to the holder: its value ends up behind delegate, and policy
        // stays null.
        new ActionTask(0, halter, (app.inject.InstanceProvider) () -> "wert").run();
        assertEquals("wert", halter.delegate.get());
        assertNull(halter.policy);
        // A second provider for the same holder is refused with this exact message, so a
        // DeferredHolder can be filled only once.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new ActionTask(0, halter, (app.inject.InstanceProvider) () -> "x").run());
        assertEquals("provide() can be called only once.", e.getMessage());
    }

    @Test
    public void einSammlerStelltAnbieterZurueckBisZurListe() {
        ListCollector sammler = new ListCollector();
        // While result is still null, the provider is parked in pending and not evaluated, so
        // pending has one entry and result stays null.
        new ActionTask(1, sammler, (app.inject.InstanceProvider) () -> "a").run();
        assertEquals(1, sammler.pending.size());
        assertNull(sammler.result);
        sammler.result = new java.util.ArrayList<>();
        // Once result is a list, kind 1 appends the provider's value ("b") to it and leaves
        // pending at its earlier size of one.
        new ActionTask(1, sammler, (app.inject.InstanceProvider) () -> "b").run();
        assertEquals(List.of("b"), sammler.result);
        assertEquals(1, sammler.pending.size());
    }

    @Test
    public void einFadenBekommtVorrangUndRegeln() throws Exception {
        StrictMode.ThreadPolicy regeln = new StrictMode.ThreadPolicy.Builder().detectDiskReads().build();
        AtomicReference<Object[]> gesehen = new AtomicReference<>();
        // newThread wraps the runnable so that, inside the new thread, the priority is 10 and the
        // StrictMode policy is regeln; the values are recorded there and read after join().
        Thread faden = new ThreadTask(10, regeln).newThread(() -> gesehen.set(new Object[]{
                android.os.Process.getThreadPriority(android.os.Process.myTid()), StrictMode.getThreadPolicy()}));
        faden.start();
        faden.join();
        assertEquals(10, gesehen.get()[0]);
        // The policies are compared by their toString text.
        assertEquals(regeln.toString(), gesehen.get()[1].toString());
    }

    @Test
    public void eineZukunftWirdEinmalErfuellt() throws Exception {
        FutureResult leer = new FutureResult();
        new ActionTask(3, (java.util.concurrent.Callable<Object>) () -> null, new ResultSetter(leer)).run();
        // A null result from the callable is stored as the AbstractResultFuture.NULL marker, not
        // as a plain null.
        assertSame(AbstractResultFuture.NULL, leer.value);
        new ActionTask(3, (java.util.concurrent.Callable<Object>) () -> "spaet", new ResultSetter(leer)).run();
        // The second completion ("spaet") leaves the value unchanged: the first outcome to arrive
        // is the one that stays.
        assertSame(AbstractResultFuture.NULL, leer.value);

        FutureResult kaputt = new FutureResult();
        new ActionTask(3, (java.util.concurrent.Callable<Object>) () -> { throw new java.io.IOException("weg"); }, new ResultSetter(kaputt)).run();
        // A thrown exception is kept inside an AbstractResultFuture.Failure, which exposes the
        // original exception with its message.
        assertEquals("weg", ((AbstractResultFuture.Failure) kaputt.value).exception.getMessage());
    }

    @Test
    public void aufgabenBekommenWertOderFehler() throws Exception {
        AtomicReference<Object> token = new AtomicReference<>();
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token::set);
        // The token listener fires on the main thread, so the loop idles the main looper between
        // 10 ms sleeps, for at most 200 rounds, or about two seconds.
        for (int i = 0; i < 200 && token.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(FirebaseMessaging.getInstance().blockingGetToken(), token.get());

        TaskCallback gut = new TaskCallback();
        AtomicReference<Object> wert = new AtomicReference<>();
        gut.source.addOnSuccessListener(wert::set);
        // Kind 5 completes gut.source with the TaskResult's value, and the success listener only
        // sees 42 after the looper has run.
        new ActionTask(5, (app.messaging.TaskResult) () -> 42, gut).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, wert.get());

        TaskCallback schlecht = new TaskCallback();
        AtomicReference<Object> nie = new AtomicReference<>();
        new ActionTask(5, (app.messaging.TaskResult) () -> { throw new IllegalStateException("nein"); }, schlecht).run();
        schlecht.source.addOnSuccessListener(nie::set);
        shadowOf(Looper.getMainLooper()).idle();
        // A TaskResult that throws fails the task, so a success listener added afterwards receives
        // nothing.
        assertNull(nie.get());
    }

    @Test
    public void einJobWirdOhneWiederholungBeendet() {
        JobInfoSchedulerService dienst = Robolectric.buildService(JobInfoSchedulerService.class).create().get();
        // Kind 6 finishes the job without asking for a reschedule; the shadow records both flags.
        new ActionTask(6, dienst, null).run();
        assertTrue(shadowOf(dienst).getIsJobFinished());
        assertFalse(shadowOf(dienst).getIsRescheduleNeeded());
    }

    @Test
    public void namenWerdenGezaehltBegrenztUndUmgehaengt() {
        MutablePreferences prefs = new MutablePreferences(new java.util.LinkedHashMap<>(), false);
        Preferences.Key<Set<String>> agentA = PreferencesKeys.stringSetKey("agent-a");
        Preferences.Key<Set<String>> agentB = PreferencesKeys.stringSetKey("agent-b");
        // Feeds 35 distinct values for agent-a. Count and set both stop at 29, so the six earliest
        // are dropped, the first among them, while getLast holds the latest.
        for (int tag = 10; tag < 45; tag++) {
            new PushRequestTask(PushKeys.INSTANCE, "2026-11-" + tag, "agent-a", agentA).invoke(prefs);
        }
        assertEquals(29L, (long) prefs.get(PushKeys.INSTANCE.getCount()));
        assertEquals(29, prefs.get(agentA).size());
        assertFalse(prefs.get(agentA).contains("2026-11-10"));
        assertEquals("2026-11-44", prefs.get(PushKeys.INSTANCE.getLast()));

        // The same value under agent-b moves out of agent-a's set into agent-b's.
        new PushRequestTask(PushKeys.INSTANCE, "2026-11-44", "agent-b", agentB).invoke(prefs);
        assertFalse(prefs.get(agentA).contains("2026-11-44"));
        assertEquals(Set.of("2026-11-44"), prefs.get(agentB));
        new PushRequestTask(PushKeys.INSTANCE, "2026-11-44", "agent-b", agentB).invoke(prefs);
        // Sending that value again for agent-b leaves the count at 29, so a repeat is not counted
        // twice.
        assertEquals(29L, (long) prefs.get(PushKeys.INSTANCE.getCount()));
    }

    /**
     * Continuation with an empty context that drops every result; it only satisfies the coroutine
     * signatures.
     */
    private static final Continuation<Object> FERTIG = new Continuation<Object>() {
        @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        @Override public void resumeWith(Object result) { }
    };

    @Test
    public void einstellungenWerdenKopiertUndEingefroren() {
        Preferences.Key<String> name = PreferencesKeys.stringKey("name");
        MutablePreferences vorher = new MutablePreferences(new java.util.LinkedHashMap<>(), false);
        vorher.set(name, "alt");
        // The lambda receives a mutable copy, and the copy is returned, so "neu" appears only
        // there while vorher keeps "alt".
        Preferences kopie = (Preferences) CopyPreferencesCoroutineKt.CopyPreferencesCoroutine((p, c) -> {
            p.set(name, "neu");
            return Unit.INSTANCE;
        }, vorher, FERTIG);
        assertEquals("alt", vorher.get(name));
        assertEquals("neu", kopie.get(name));

        // The identity lambda shows that the returned preferences are frozen, so any further set
        // throws IllegalStateException.
        MutablePreferences fest = (MutablePreferences) PreferenceUpdateCoroutineKt.PreferenceUpdateCoroutine((p, c) -> p, vorher, FERTIG);
        assertThrows(IllegalStateException.class, () -> fest.set(name, "nochmal"));
    }
}
