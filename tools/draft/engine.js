// The portable draft engine: one draft is a Yjs document whose text is "text", carried as one
// base64 Yjs update (codec chief-draft-yjs/v1). ConversationDraftEngine evaluates this file in a
// hidden WebView and calls ChiefDraft.call(request), the request as JSON text; each call answers
// a JSON string.
import * as Y from "yjs";

const codec = "chief-draft-yjs/v1";

const bytes = (base64) => Uint8Array.from(atob(base64), (c) => c.charCodeAt(0));
const base64 = (update) => btoa(Array.from(update, (b) => String.fromCharCode(b)).join(""));

function reply(generation, doc) {
  return { state: { codec, generation, update: base64(Y.encodeStateAsUpdate(doc)) }, view: { text: doc.getText("text").toString() } };
}

const ops = {
  // A new draft branch holding input.text.
  create(input) {
    const doc = new Y.Doc();
    doc.getText("text").insert(0, input.text);
    return reply(input.generation, doc);
  },
  // A branch read back from its updates, in any order.
  open(input) {
    const doc = new Y.Doc();
    for (const update of input.updates) Y.applyUpdate(doc, bytes(update));
    return reply(input.generation, doc);
  },
};

export function call(request) {
  const input = JSON.parse(request);
  const op = ops[input.op];
  if (!op) return JSON.stringify({ error: { code: "unsupported_operation" } });
  try {
    return JSON.stringify(op(input));
  } catch (error) {
    return JSON.stringify({ error: { code: "invalid_draft" } });
  }
}
