/*
 * Connection for a private call; it stores the dialed string as its ufmi, and getAddress returns
 * that field, so calling setUfmi changes the address it reports afterwards.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

public class PrivateCallConnection extends IdenDispatchConnection {

   String ufmi;

   public String getUfmi() {
      return ufmi;
   }

   public void setUfmi(String ufmi) {
      this.ufmi = ufmi;
   }

   PrivateCallConnection(Context context, String dialString,
         IdenCallTracker ct, int index, boolean isIncoming,
         Dispatch.Technology dispatchTech) {
      super(context, ct, index, isIncoming, dispatchTech);
      ufmi = dialString;
   }

   @Override
   public String getAddress() {
      return ufmi;
   }

}
