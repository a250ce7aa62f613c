// Sign-up, profile type and survey paths of the backend stand-in (a stand-in for the app's backend,
// for tests and the start command), as the older login, profile and survey screens call them.
package stubs.backend;

import com.google.gson.JsonObject;

import stubs.backend.BackendStub.Call;
import stubs.backend.BackendStub.Reply;
import stubs.backend.StubState.User;

final class SurveyRoutes {
    private SurveyRoutes() {}

    static void register(BackendStub.Router r) {
        r.map("POST", "/rest/signup", SurveyRoutes::signUp);
        r.map("GET", "/rest/session/pers/profile", SurveyRoutes::profileType);
        r.map("GET", "/rest/survey/link", SurveyRoutes::link);
        r.map("GET", "/rest/survey/texts", SurveyRoutes::texts);
    }

    /** Form: email, password, newsletter. A new registered user, logged in on the caller's session. */
    private static Reply signUp(Call c) {
        String email = c.param("email");
        String password = c.param("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return c.error(400, "Invalid e-mail address.");
        if (password == null || password.length() < 6) return c.error(400, "The password is too short.");
        if (c.state().userByEmail(email) != null) return c.error(409, "E-mail already in use.");
        User u = c.state().newUser(false);
        u.email = email;
        u.password = password;
        u.personalization.addProperty("newsletter", Boolean.parseBoolean(c.param("newsletter")));
        return AccountRoutes.login(c, u);
    }

    /** Query: name, one of data.json's "profileTypes"; stored in the user's personalization. */
    private static Reply profileType(Call c) {
        User u = c.requireSession().user;
        String name = c.param("name");
        boolean known = false;
        for (var t : c.state().data.getAsJsonArray("profileTypes")) known |= t.getAsString().equals(name);
        if (!known) return c.error(400, "Unknown profile type.");
        u.personalization.addProperty("profileType", name);
        return c.ok(AccountRoutes.userJson(u));
    }

    /** The survey page for the caller: data.json's survey address with the user's id and language. */
    private static Reply link(Call c) {
        User u = c.requireSession().user;
        JsonObject survey = c.state().data.getAsJsonObject("survey");
        JsonObject o = new JsonObject();
        o.addProperty("url", survey.get("url").getAsString() + "?uid=" + u.id + "&lang=" + u.locale());
        return c.ok(o);
    }

    /** The offerwall texts in the caller's language. */
    private static Reply texts(Call c) {
        User u = c.requireSession().user;
        JsonObject texts = c.state().data.getAsJsonObject("survey").getAsJsonObject("texts");
        return c.ok(texts.has(u.locale()) ? texts.get(u.locale()).deepCopy() : texts.get("en").deepCopy());
    }
}
