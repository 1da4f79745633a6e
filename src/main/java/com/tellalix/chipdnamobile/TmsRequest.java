package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

/**
 * A request to the TMS that writes itself as XML.
 */
interface TmsRequest {
    void writeRequest(XMLWriter writer) throws TmsUpdateException;
}
