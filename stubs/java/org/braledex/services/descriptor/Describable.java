/* Stand-in for the services library's interface of request handlers that describe their API. */
package org.braledex.services.descriptor;

import org.braledex.http.ApiProducer;
import org.braledex.services.context.Context;

public interface Describable<D, R> {
    D api(ApiProducer<D> producer);

    D handleApiRequest(Context context, R request);

    void addDescriptorListener(Listener listener);

    void removeDescriptorListener(Listener listener);

    interface Listener {
    }
}
