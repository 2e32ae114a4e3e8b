import com.drarenor.app.eai.DWEAIBuilder;
import com.drarenor.app.eai.DigiProtocol;
import com.drarenor.app.service.DWServiceContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One sync raw call and one async serial call through the library, against the gateway in
 * dw-eai.properties (the stand-in in stubs/ when run as the README says).
 */
public class EaiExample {

    public static void main(String[] args) {
        try {
            // Bound by the calling service in a real deployment.
            DWServiceContext.getContext().setToken("example-token");
            DWServiceContext.getContext().setProfile(Collections.singletonMap("tenantId", "tenant-1"));

            Map<String, Object> parameter = new HashMap<>();
            parameter.put("item_no", "A001");
            // The first argument is the site id, sent as site_id; the three-argument constructor
            // sends none.
            Map<String, Object> syncResult = new DWEAIBuilder("site-1", "erp", "item.get", parameter)
                    .build()
                    .execute();
            System.out.println("sync raw: " + syncResult);

            Map<String, Object> file = new HashMap<>();
            // Serial sends this map as the body unchanged, and execute() throws
            // IllegalStateException without zip_data.
            file.put("zip_data", "UEsFBgAAAAAAAAAAAAAAAAAAAAAAAA==");
            file.put("file_name", "items.zip");
            Map<String, Object> asyncResult = new DWEAIBuilder("site-1", "erp", "item.upload", file)
                    .async("http://localhost:8080/callback")
                    .setDigiProtocol(DigiProtocol.serial)
                    .setCustomHeader(Collections.singletonMap("request-id", "42"))
                    .build()
                    .execute();
            System.out.println("async serial: " + asyncResult);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
