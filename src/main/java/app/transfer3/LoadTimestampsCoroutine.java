package app.transfer3;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Two coroutine bodies on repository, chosen by kind. Kind 0 maps keys to timestamps, and any
 * other kind returns listKeys. Neither body suspends.
 */
public final class LoadTimestampsCoroutine extends n5.i implements v5.e {
    public final int kind;
    public final PhotoCacheManager repository;

    public LoadTimestampsCoroutine(PhotoCacheManager repository, l5.e completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.repository = repository;
    }

    @Override
    public final l5.e create(Object value, l5.e completion) {
        switch (kind) {
            case 0:
                return new LoadTimestampsCoroutine(repository, completion, 0);
            default:
                return new LoadTimestampsCoroutine(repository, completion, 1);
        }
    }

    @Override
    public final Object invoke(Object scopeObj, Object completionObj) {
        int kind = this.kind;
        f6.x scope = (f6.x) scopeObj;
        l5.e completion = (l5.e) completionObj;
        switch (kind) {
            case 0:
                // Each invocation creates a fresh instance first, so a running instance is never
                // reused.
                return ((LoadTimestampsCoroutine) create(scope, completion)).invokeSuspend(h5.p.a);
            default:
                return ((LoadTimestampsCoroutine) create(scope, completion)).invokeSuspend(h5.p.a);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        PhotoCacheManager repository = this.repository;
        switch (kind) {
            case 0:
                m5.a_2 coroutineSuspended = m5.a_2.COROUTINE_SUSPENDED;
                a.a_2.M(result);
                List keys = PhotoCacheManager.KEYS;
                Iterable iterable = repository.listKeys();
                int capacity;
                // LinkedHashMap keeps keys in listKeys order. The initial capacity is never below
                // 16.
                Map map = new LinkedHashMap<>((capacity = i5.g0_2.Q(i5.u.a0(iterable, 10))) < 16 ? 16 : capacity);
                // Map each key to its stored timestamp as a local date-time
                for (Object item : iterable) {
                    Object key;
                    // The conversion uses the device's current zone, so the same stored millis can
                    // give different results after a zone change. For example, 3600000 ms reads as
                    // 01:00 in UTC and as 03:00 at UTC+2.
                    map.put(key = item, LocalDateTime.ofInstant(Instant.ofEpochMilli(repository.getTimestamp((String) key)), ZoneId.systemDefault()));
                }
                return map;
            default:
                m5.a_2 singletons = m5.a_2.COROUTINE_SUSPENDED;
                a.a_2.M(result);
                return repository.listKeys();
        }
    }
}
