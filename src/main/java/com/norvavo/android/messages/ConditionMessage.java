/*
 * Wraps a caller-supplied JSON object as the data of a CONDITION-group message; toDataJson returns
 * that same object reference, so later changes to it show up in the output.
 */
package com.norvavo.android.messages;

import com.norvavo.android.util.Protocol;

import org.json.JSONObject;

public class ConditionMessage extends BaseMessage {

    private JSONObject conditionJson;

    @Override
    public Protocol.MC.MessageGroup getGroup() {
        return Protocol.MC.MessageGroup.CONDITION;
    }

    public ConditionMessage(JSONObject conditionJson) {
        this.conditionJson = conditionJson;
    }

    @Override
    public JSONObject toDataJson() {
        return conditionJson;
    }

}
