/*
 * Resolves DNS SRV records for a name into "target:port" strings and offers the full list, the
 * first entry, or one picked at random. getFirst and getOne both go through getAll, so each call
 * does a fresh lookup. Both return null when getAll gives null or an empty list.
 */
package com.lormevio;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class SRV {
    public static String getFirst(String domain) {
        List<String> results = getAll(domain);
        if (results == null || results.isEmpty()) {
            return null;
        }

        return results.get(0);
    }

    public static String getOne(String domain) {
        List<String> results = getAll(domain);
        if (results == null || results.isEmpty()) {
            return null;
        }

        Random r = new Random();
        // The index is uniform over the list, and a new Random is made on each call.
        return results.get(r.nextInt(results.size()));
    }

    public static List<String> getAll(String domain) {
        try {
            Lookup lookup = new Lookup(domain, Type.SRV);
            // The default cache of class IN is cleared and the lookup is given no cache, so every
            // call queries DNS again.
            Cache cache = Lookup.getDefaultCache(DClass.IN);
            cache.clearCache();
            lookup.setCache(null);

            Record[] records = lookup.run();

            if (records == null) {
                return null;
            }

            // Each record becomes its target with the trailing root dot removed, plus its port.
            // For example, target "a.b." with port 80 gives "a.b:80". A record whose conversion
            // throws maps to null and is dropped by the filter below.
            List<String> fqds = Arrays.asList(records).stream().map(rec -> {
                SRVRecord srv = (SRVRecord) rec;
                String rtn = null;
                try {
                    rtn = srv.getTarget().toString().replaceFirst("\\.$", "") + ":" + srv.getPort();
                } catch (Exception e1) {}

                return rtn;
            }).collect(Collectors.toList());

            return fqds.stream().filter(x -> x != null).collect(Collectors.toList());
        } catch (Exception e) {
            return null;
        }
    }
}
