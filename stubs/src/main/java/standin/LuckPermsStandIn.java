// Stand-in for the LuckPerms plug-in (its API comes from the real net.luckperms:api jar): answers
// getUserManager().getUser(uuid).getPrimaryGroup() with the group the console set for that player,
// "default" until then. Every other member is unsupported.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

final class LuckPermsStandIn {
    private LuckPermsStandIn() {
    }

    /** LuckPermsProvider.register is package-private in the API, so it is called by reflection. */
    static void register(Function<UUID, String> groupOf) throws ReflectiveOperationException {
        UserManager users = proxy(UserManager.class, (method, args) -> method.getName().equals("getUser")
                ? proxy(User.class, (userMethod, none) -> userMethod.getName().equals("getPrimaryGroup") ? groupOf.apply((UUID) args[0]) : unsupported(userMethod))
                : unsupported(method));
        LuckPerms luckPerms = proxy(LuckPerms.class, (method, args) -> method.getName().equals("getUserManager") ? users : unsupported(method));
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, luckPerms);
    }

    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> switch (method.getName()) {
            case "hashCode" -> System.identityHashCode(self);
            case "equals" -> self == args[0];
            case "toString" -> type.getSimpleName() + " stand-in";
            default -> answer.apply(method, args);
        }));
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException("The LuckPerms stand-in does not answer " + method.getName());
    }
}
