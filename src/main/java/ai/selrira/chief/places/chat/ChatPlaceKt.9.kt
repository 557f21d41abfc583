package ai.selrira.chief.places.chat
