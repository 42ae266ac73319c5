/*
 * Asks for a stored invoice to become the default one and applies the reply locally. writeImpl
 * sends only the invoice id. On any result but FAILED, readImpl looks that id up in the login
 * instance's invoice list, makes that invoice the current one and broadcasts INVOICE_DEFAULT. On
 * FAILED it broadcasts ADDRESS_DATA with an empty list.
 */
package com.dalderia.network.http.serverpackets.peri;

import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.model.instance.peri.InvoiceInstance;

import java.util.Collections;

public class PeriWebRequestPersonalInvoiceDataDefaults extends ABHTTPServerPacketDirectPeri {
    private String _invoiceId;

    public static PeriWebRequestPersonalInvoiceDataDefaults Create(String invoiceId) {
        return new PeriWebRequestPersonalInvoiceDataDefaults(invoiceId);
    }

    private PeriWebRequestPersonalInvoiceDataDefaults(String invoiceId) {
        _invoiceId = invoiceId;
    }

    @Override
    public void writeImpl() {
        write("invoicedataid", _invoiceId);
    }

    @Override
    public void readImpl() {

        switch (_result) {
            case FAILED: {
                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.ADDRESS_DATA, Collections.emptyList());
                break;
            }
            default: {
                // The reply is not read here. The id sent in the request is reused to find the
                // local copy.
                InvoiceInstance invoiceInstance = AuthManager.getInstance().getLoginInstance().getInvoiceList().get(_invoiceId);
                AuthManager.getInstance().getLoginInstance().setInvoice(invoiceInstance);
                BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.INVOICE_DEFAULT, invoiceInstance);
                break;
            }
        }
    }

    @Override
    public int getId() {
        return 11;
    }

}
